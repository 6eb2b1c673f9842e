// Player page script of BKYouTubeView: an IFrame API player in #player that reports its state to
// the view by loading video://<state> URLs.
var player = null;
var pending = null;
var notify = function (state) { window.location.href = 'video://' + state; };

function createPlayer() {
    player = new YT.Player('player', {
        width: '100%', height: '100%',
        videoId: pending.videoID,
        playerVars: pending.options,
        events: {
            onReady: function () {
                if (pending.quality) { player.setPlaybackQuality(pending.quality); }
                notify('ready');
            },
            onStateChange: function (e) {
                if (e.data === YT.PlayerState.PLAYING) { notify('playing'); }
                else if (e.data === YT.PlayerState.PAUSED) { notify('paused'); }
                else if (e.data === YT.PlayerState.ENDED) { notify('finished'); }
            },
            onError: function () { notify('notavailable/www.youtube.com'); }
        }
    });
}
function onYouTubeIframeAPIReady() { if (pending) { createPlayer(); } }

function initialize(videoID, quality, options) {
    pending = { videoID: videoID, quality: quality, options: options || {} };
    if (window.YT && YT.Player) {
        createPlayer();
    } else {
        var tag = document.createElement('script');
        tag.src = 'https://www.youtube.com/iframe_api';
        tag.onerror = function () { notify('notavailable/www.youtube.com'); };
        document.body.appendChild(tag);
    }
}
function loadVideo(videoID) { if (player) { player.cueVideoById(videoID); } }
function playVideo() { if (player) { player.playVideo(); } }
function pauseVideo() { if (player) { player.pauseVideo(); } }
function stopVideo() { if (player) { player.stopVideo(); } }
function seekTo(seconds) { if (player) { player.seekTo(seconds, true); } }
function getCurrentTime() { return player ? player.getCurrentTime() : 0; }
function getDuration() { return player ? player.getDuration() : 0; }
function getTitle() { return (player && player.getVideoData) ? player.getVideoData().title : ''; }
function getAuthor() { return (player && player.getVideoData) ? player.getVideoData().author : ''; }
