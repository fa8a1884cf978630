package com.belnenex.emediaprc;

import java.io.File;

/**
 * PlayerControlBridge forwards HttpServerStub calls to the server held by
 * a WebServer: stopping it, setting its root directory while it is not
 * running, and reporting its state and port.
 * 
 */

class PlayerControlBridge extends HttpServerStub {

	final WebServer webServer;

	PlayerControlBridge(WebServer webServer) {
		this.webServer = webServer;
	}

	@Override
	public void start() {
		if (webServer.server.isRunning()) {
			webServer.server.stop();
		}
	}

	@Override
	public void setRootDir(String rootFile) {
		// Calls made while the server is running are ignored.
		if (!webServer.server.isRunning()) {
			webServer.server.setRootDir(new File(rootFile));
		}
	}

	@Override
	public boolean isRunning() {
		return webServer.server.isRunning();
	}

	@Override
	public int getPort() {
		// Reports port 0 while the server is not running.
		return webServer.server.isRunning() ? webServer.server.getPort() : 0;
	}

}
