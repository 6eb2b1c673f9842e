// Player page script of BKWebVideoView: drives the page's <video> and reports its state to the
// view by loading video://<state> URLs.
var player = document.getElementById('player');
var notify = function (state) { window.location.href = 'video://' + state; };

function initialize(url, options) {
    player.src = url;
    player.controls = !(options && options.controls === '0');
    player.muted = !!(options && options.mute === '1');
    player.onloadedmetadata = function () { notify('ready'); };
    player.onplaying = function () { notify('playing'); };
    player.onpause = function () { if (!player.ended) { notify('paused'); } };
    player.onended = function () { notify('finished'); };
    player.onerror = function () { notify('notavailable/' + encodeURIComponent(location.host || 'video')); };
    player.load();
}
function playVideo() { player.play(); }
function pauseVideo() { player.pause(); }
function stopVideo() { player.pause(); player.currentTime = 0; }
function seekTo(seconds) { player.currentTime = seconds; }
function getCurrentTime() { return player.currentTime; }
function getDuration() { return isNaN(player.duration) ? 0 : player.duration; }
function getTitle() { return document.title; }
function getAuthor() { return ''; }
