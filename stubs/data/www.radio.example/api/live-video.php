{"ok":true,"radio_stream_live":false}
