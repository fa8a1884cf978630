package com.belnenex.emediaprc;

import java.io.File;

/**
 * PlayerControlBridge forwards HttpServerStub calls to the server held by
 * a WebServer: stopping it, setting its root directory while it is not
 * running, and reporting its state and port.
 * 
 */

class PlayerControlBridge extends HttpServerStub {

	final WebServer server;

	PlayerControlBridge(WebServer server) {
		this.server = server;
	}

	@Override
	public void start() {
		if (server.server.isRunning()) {
			server.server.stop();
		}
	}

	@Override
	public void setRootDir(String rootFile) {
		// Calls made while the server is running are ignored.
		if (!server.server.isRunning()) {
			server.server.setRootDir(new File(rootFile));
		}
	}

	@Override
	public boolean isRunning() {
		return server.server.isRunning();
	}

	@Override
	public int getPort() {
		// Reports port 0 while the server is not running.
		return server.server.isRunning() ? server.server.getPort() : 0;
	}

}
