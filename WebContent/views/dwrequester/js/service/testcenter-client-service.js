/*
 * Test center client service: sends one request to the DWRequester services.
 * The server serves this file with the port placeholder replaced by its port and the server type set to 'local'.
 */
function TestCenterClientService() {
	this.serverType = 'web';
	this.serverPort = '{{serverPort}}';
}

// 'local': the services of the DWRequester server on this machine; 'web': the page's own origin
TestCenterClientService.prototype.getBaseUrl = function() {
	return this.serverType === 'local' ? 'http://localhost:' + this.serverPort : window.location.origin;
};

// calls back with (status, text)
TestCenterClientService.prototype.send = function(method, path, body, callback) {
	var request = new XMLHttpRequest();
	request.open(method, this.getBaseUrl() + path);
	request.setRequestHeader('Content-Type', 'application/json');
	request.onload = function() {
		callback(request.status, request.responseText);
	};
	request.onerror = function() {
		callback(0, 'request failed: ' + method + ' ' + path);
	};
	request.send(method === 'GET' || method === 'DELETE' ? null : body);
};
