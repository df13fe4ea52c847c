/*
 * Keeps an ordered list of TrackData together with a single zoom level, which starts at 0.
 */
package com.dortalix.audiostudio;

import java.util.ArrayList;

public class TrackDataList {
	ArrayList<TrackData> mTrackDataList = new ArrayList<TrackData>();       
	int mZoomLevel;
	
	public TrackDataList(){		
		
	}
	public void addTrack(TrackData trackData){
		mTrackDataList.add(trackData);
	}
	public void clear(){
		mTrackDataList.clear();
	}
	public TrackData getTrack(int index){
		// An index at or past the end returns null rather than throwing, but a negative index
		// still reaches get and throws.
		if (mTrackDataList.size() <= index)
			return null;       
		return mTrackDataList.get(index);
	}
	public int getTrackCount(){
		return mTrackDataList.size();
	}   
	public int getZoomLevel(){
		return mZoomLevel;
	}
	public void removeTrack(TrackData trackData){		
		// Removes the first element that is equal to the argument, if there is one.
		mTrackDataList.remove(trackData);
	}
	public void setZoomLevel(int zoomLevel){
		mZoomLevel = zoomLevel;
	}

}
