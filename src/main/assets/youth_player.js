// The app's page player: adds the player style where the page lacks it, shows the native state line.
(function(){
if(window.MMXYouthPlayer)return;
if(!document.getElementById('mmx-player-style')&&window.__MMX_PLAYER_CSS__&&document.head){var style=document.createElement('style');style.id='mmx-player-style';style.textContent=window.__MMX_PLAYER_CSS__;document.head.appendChild(style);}
var last=null,visible=true;
function text(id,value){var e=document.getElementById(id);if(e)e.textContent=value;}
function paint(){if(!visible||!last)return;text('stateText',String(last.state||''));text('next',last.next?'Következik: '+last.next:'');}
window.MMXYouthPlayer={
updateStatus:function(s){last=s;paint();},
setVisible:function(v){visible=v!==false;document.documentElement.classList.toggle('mmx-app-hidden',!visible);paint();}
};
})();
