// The native service sends the playback analytics (radio_start, radio_stop, radio_ping); the page does not.
window.MMX_ANALYTICS_OWNER='android_native';
