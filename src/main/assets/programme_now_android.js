// Hides the page's programme box while the app is in the background.
window.MMXRadioProgrammeAndroid=window.MMXRadioProgrammeAndroid||{setVisible:function(v){Array.prototype.forEach.call(document.querySelectorAll('.mmx-programme-now'),function(e){e.hidden=v===false;});}};
