/*
 * Groups podcast items under a title and keeps the most recent item, whose publish date
 * getLastItemPublishDate returns, or null when none is set.
 */
package com.wellario.modules.podcast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class PodcastCategory implements Serializable {
  private static final long serialVersionUID = 0L;

  public String title;

  public ArrayList<PodcastItem> items = new ArrayList<PodcastItem>();

  public PodcastItem lastPodcastItem;

  public Date getLastItemPublishDate() {
    if (lastPodcastItem != null) return lastPodcastItem.publishedDate;
    else return null;
  }
}
