/*
 * Keeps one shared state per lowercased podcast URL, holding the list of downloaded podcast items
 * and persisting it with Java serialization to a path from PodcastUtil. getState returns the
 * cached instance, creating and loading it on first request. Each add or remove then rewrites the
 * whole list to disk. Read and write failures are swallowed, so a missing or unreadable file
 * yields an empty list.
 */
package com.wellario.modules.podcast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PodcastState {
	private final String mPodcastUrl ;
	
	private ArrayList<PodcastItem> mItems;
	
	/**
	 * Cache entries are never removed here, so each instance lives as long as the class.
	 */
	private static HashMap<String, PodcastState> sPodcastStates = new HashMap<String, PodcastState>();
	
	public static PodcastState getState(String url){
		PodcastState state;
		String podcastUrl = url.toLowerCase();
		if(sPodcastStates.containsKey(podcastUrl)){
			state = sPodcastStates.get(podcastUrl);
		} else {
			state = new PodcastState(podcastUrl);
			sPodcastStates.put(podcastUrl, state);
		}
		return state;
	}
	
	private PodcastState(String podcastUrl){
		mPodcastUrl = podcastUrl;
		loadItems();
	}
	
	@SuppressWarnings("unchecked")
	private void loadItems(){
		final String savePath = PodcastUtil.getDownloadsInfoPath(mPodcastUrl);
		ObjectInputStream in = null;
		try{
			in = new ObjectInputStream(new FileInputStream(savePath));
			mItems = (ArrayList<PodcastItem>)in.readObject();
		} catch(Exception e){
			//OK
		} finally {
			if(in != null){
				try{
					in.close();
				} catch(IOException e){
					//OK
				}
			}
		}
		// mItems is still null here when the file is missing or unreadable, or when it holds a
		// serialized null.
		if(getItems() == null){
			mItems = new ArrayList<PodcastItem>();
		} else {
			// Drop entries that neither finished downloading nor failed
			Iterator<PodcastItem> iter = mItems.iterator();
			while(iter.hasNext()){
				PodcastItem item = iter.next();
				if(item.error == null && item.isDownloaded() == false)
					iter.remove();
			}
		}
	}
	
	private void saveItems(){
		final String savePath = PodcastUtil.getDownloadsInfoPath(mPodcastUrl);
		ObjectOutputStream out = null;
		try{
			out = new ObjectOutputStream(new FileOutputStream(savePath));
			out.writeObject(mItems);
		} catch(Exception e){
			//OK
		} finally {
			if(out != null){
				try{
					out.close();
				} catch(IOException e){
					//OK
				}
			}
		}
	}
	
	
	public void addDownloadedItem(PodcastItem item){
		boolean add = true;
		// contains relies on PodcastItem.equals; a duplicate is skipped and nothing is written.
		if(mItems.contains(item)){
			add = false;
		}
		if(add){
			mItems.add(item);
			saveItems();
		}
	}
	
	public void addDownloadedItems(List<PodcastItem> items){
		Iterator<PodcastItem> iter = items.iterator();
		while(iter.hasNext()){
			PodcastItem item = iter.next();
			if(mItems.contains(item) == false){
				mItems.add(item);
			}
		}
		// The list is saved even when every item was already present.
		saveItems();
	}
	
	public void removeDownloadedItem(PodcastItem item){
		mItems.remove(item);
		saveItems();
	}
	
	public void removeDownloadedItems(List<PodcastItem> items){
		Iterator<PodcastItem> iter = items.iterator();
		while(iter.hasNext()){
			PodcastItem item = iter.next();
			mItems.remove(item);
		}
		saveItems();
	}
	
	
	public List<PodcastItem> getItems(){
		// Returns the live list rather than a copy; edits made through it reach disk only on the
		// next add or remove.
		return mItems;
	}

}
