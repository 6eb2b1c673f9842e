// Player page script of BKWebVideoView: plays a media file in the page's <video>, or a Vimeo
// player page (player.vimeo.com) through its player API, and reports the state to the view by
// loading video://<state> URLs.
var video = document.getElementById('player');
var vimeo = null;
var vimeoTime = 0, vimeoDuration = 0, vimeoTitle = '';
var notify = function (state) { window.location.href = 'video://' + state; };

function initialize(url, options) {
    options = options || {};
    if (url.indexOf('://player.vimeo.com/') > 0) {
        initializeVimeo(url, options);
        return;
    }
    video.src = url;
    video.controls = options.controls !== '0';
    video.loop = options.loop === '1';
    video.onloadedmetadata = function () { notify('ready'); };
    video.onplaying = function () { notify('playing'); };
    video.onpause = function () { if (!video.ended) { notify('paused'); } };
    video.onended = function () { notify('finished'); };
    video.onerror = function () { notify('notavailable/' + (url.split('/')[2] || 'video')); };
    video.load();
}

function initializeVimeo(url, options) {
    var frame = document.createElement('iframe');
    var query = [];
    for (var key in options) { query.push(key + '=' + options[key]); }
    frame.src = url + (query.length ? '?' + query.join('&') : '');
    frame.style.cssText = 'width:100%;height:100%;border:0';
    frame.allow = 'autoplay; fullscreen';
    video.parentNode.replaceChild(frame, video);
    var api = document.createElement('script');
    api.src = 'https://player.vimeo.com/api/player.js';
    api.onerror = function () { notify('notavailable/player.vimeo.com'); };
    api.onload = function () {
        vimeo = new Vimeo.Player(frame);
        vimeo.on('loaded', function () {
            vimeo.getDuration().then(function (d) { vimeoDuration = d; });
            vimeo.getVideoTitle().then(function (t) { vimeoTitle = t; });
            notify('ready');
        });
        vimeo.on('timeupdate', function (e) { vimeoTime = e.seconds; });
        vimeo.on('play', function () { notify('playing'); });
        vimeo.on('pause', function () { notify('paused'); });
        vimeo.on('ended', function () { notify('finished'); });
        vimeo.on('error', function () { notify('notavailable/player.vimeo.com'); });
    };
    document.body.appendChild(api);
}

function playVideo() { if (vimeo) { vimeo.play(); } else { video.play(); } }
function pauseVideo() { if (vimeo) { vimeo.pause(); } else { video.pause(); } }
function stopVideo() { if (vimeo) { vimeo.unload(); } else { video.pause(); video.currentTime = 0; } }
function seekTo(seconds) { if (vimeo) { vimeo.setCurrentTime(seconds); } else { video.currentTime = seconds; } }
function getCurrentTime() { return vimeo ? vimeoTime : video.currentTime; }
function getDuration() { return vimeo ? vimeoDuration : (isNaN(video.duration) ? 0 : video.duration); }
function getTitle() { return vimeo ? vimeoTitle : document.title; }
function getAuthor() { return ''; }
