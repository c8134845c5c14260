// Today's played tracks from the native status (historyJson) into #dailyHistory.
(function(){
if(window.MMXDailyHistory)return;
var json='',visible=true;
function paint(){var list=document.getElementById('dailyHistory');if(!visible||!list)return;var items=[];try{items=JSON.parse(json||'[]');}catch(e){}list.textContent='';(Array.isArray(items)?items:[]).slice(0,14).forEach(function(h){var li=document.createElement('li'),d=new Date((Number(h.playedAt)||0)*1000);li.textContent=(h.playedAt?d.getHours()+':'+('0'+d.getMinutes()).slice(-2)+' ':'')+String(h.text||'');list.appendChild(li);});}
window.MMXDailyHistory={
update:function(s){var next=String(s&&s.historyJson||'');if(next===json)return;json=next;paint();},
setVisible:function(v){var was=visible;visible=v!==false;if(visible&&!was)paint();}
};
})();
