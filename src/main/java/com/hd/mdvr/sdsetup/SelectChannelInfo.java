/*
 * Plain holder of five string settings (quality, frame rate, resolution, mirror and flip), each
 * with a getter and a setter. The fields are package-private, so classes in this package can also
 * read them directly, and all of them start as null.
 */
package com.hd.mdvr.sdsetup;

class SelectChannelInfo {
	String quality;
	String frameRate;
	String resolution;
	String mirror;
	String flip;
	
	public String getQuality(){
		return this.quality;
	}
	
	public void setQuality(String _quality){
		this.quality = _quality;
	}
			
	public String getframeRate(){
		return this.frameRate;
	}
	
	public void setframeRate(String _frameRate){
		this.frameRate = _frameRate;
	}
			
	public String getResolution(){
		return this.resolution;
	}
	
	public void setResolution(String _resolution){
		this.resolution = _resolution;
	}
	
	public String getMirror(){
		return this.mirror;
	}
	
	public void setMirror(String _mirror){
		this.mirror = _mirror;
	}
			
	public String getFlip(){
		return this.flip;
	}
	
	public void setFlip(String _flip){
		this.flip = _flip;
	}
			
}
