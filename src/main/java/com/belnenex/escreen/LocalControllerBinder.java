/*
 * Maps controller calls directly onto service fields and methods. Stopping goes through onClose,
 * and running means stopped is false.
 */
package com.belnenex.escreen;

class LocalControllerBinder extends ScreenCapControllerStub{
	final ScreenCapService service;
	LocalControllerBinder(ScreenCapService owner){
		this.service = owner;
	}

	@Override
	public void setQuality(int quality) {
		service.quality = quality;
	}

	@Override
	public boolean isRunning() {
		return !service.stopped;
	}
	
	@Override
	public void startCapture() {
		service.startCapture();
	}
	
	@Override
	public void stopCapture() {
		service.onClose();
	}
	
	@Override
	public int getQuality() {
		return service.quality;
	}
}
