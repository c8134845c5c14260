// Facebook and Cast links open through the native app.
(function(){
if(window.__MMX_APP_LINKS__)return;window.__MMX_APP_LINKS__=true;
document.addEventListener('click',function(ev){var t=ev.target&&ev.target.closest?ev.target.closest('[data-mmx-app-link],a[href*="facebook.com"]'):null;if(!t||!window.DorteTraNative)return;var cast=t.getAttribute('data-mmx-app-link')==='cast';ev.preventDefault();if(cast)window.DorteTraNative.openCast();else window.DorteTraNative.openFacebook();},true);
})();
