/*
 * Stand-in for Cordova 2.x's cordova.js (not served by any registry): the page's side of the
 * bridge that the DroidGap stand-in in stubs/org/apache/cordova builds. cordova.exec hands the
 * call to the Java plugin registry through the "_cordovaNative" interface; the Java side answers
 * with cordova.callbackFromNative. "deviceready" fires once the page is loaded.
 */
var cordova = (function () {
	var callbacks = {};
	var nextId = 0;
	return {
		exec : function (success, fail, service, action, args) {
			var callbackId = service + (nextId++);
			callbacks[callbackId] = { success : success, fail : fail };
			_cordovaNative.exec(service, action, JSON.stringify(args || []), callbackId);
		},
		callbackFromNative : function (callbackId, ok, message) {
			var callback = callbacks[callbackId];
			delete callbacks[callbackId];
			if (callback) {
				var f = ok ? callback.success : callback.fail;
				if (f) {
					f(message);
				}
			}
		}
	};
})();

document.addEventListener("DOMContentLoaded", function () {
	var event = document.createEvent("Events");
	event.initEvent("deviceready", false, false);
	document.dispatchEvent(event);
}, false);
