/*
 * Shows the thumbnail of a YouTube video, channel or playlist in an image view. When an object is
 * assigned, setObject checks the "video-id", "channel" and "playlist" properties in that order and
 * uses only the first one present. A thumbnail already cached under a name built from the
 * identifier and quality is shown at once. Otherwise the shared YouTube store is queried for that
 * item, the thumbnail URL is read from its snippet, and the image is downloaded under that name
 * and set when it arrives, unless the view has been destroyed by then.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusImage;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.venders.youtube.YouTubeStore;

public class YouTubeImageView extends StoreImageView
{
	
	///////////////////////////////////////////////////
	// 인스턴스 변수
	///////////////////////////////////////////////////

	private YouTubeStore mYouTubeStore;


	
	//////////////////////////////////////////////////
	// 생성자
	//////////////////////////////////////////////////
	
	public YouTubeImageView(Context context, Rect frame)
	{
		super(context, frame);
	}
	
	
	
	//////////////////////////////////////////////////
	// 초기화 & 해제
	//////////////////////////////////////////////////

	@Override
	protected void initAttributes()
	{
		super.initAttributes();

		mYouTubeStore = YouTubeStore.getMainStore();
	}
	
	@Override
	public void release()
	{	
        // default ( 부모 클래스 해제 )
        super.release();
	}


	
	//////////////////////////////////////////////////
	// 오브젝트 페이스 메소드
	//////////////////////////////////////////////////

	@Override
	public void setObject(PapyrusObject object, final PapyrusObjectHelper objectHelper)
	{
		super.setObject(object, objectHelper);
		
		// A video id takes precedence: when it is present, the channel and playlist properties are
		// never read.
		String videoId = this.valueForProperty("video-id", null);
		if ( videoId != null )
		{
			// Quality defaults to "default" and is also the key looked up in the response's
			// thumbnails map, so a quality the response lacks yields no URL and leaves the image
			// unchanged.
			String quality = this.valueForProperty("quality", "default");
			// Cache name example: video id abc with quality high gives youtube-thumbnail-abc@high;
			// the download below is stored under this same name, so the next setObject with that
			// pair hits the cache.
			final String imageName = String.format("youtube-thumbnail-%s@%s", videoId, quality);
			// A final copy is kept so the anonymous callback can capture the quality.
			final String resultQuality = quality;
			PapyrusImage image = this.getCachedImageNamed(imageName);
			if ( image == null )
			{
				// Queries just this one identifier with the range (0, 1); the callback receives
				// the result list as its parameter.
				mYouTubeStore.queryVideosForIdentifiers(BKArrayList.getArrayWithObjects(new String[]{videoId}), 
					new Range(0, 1), 
					new RunBlock()
					{
						@Override
						public void run(Object param)
						{
							ArrayList<HashMap<String, Object>> videos = (ArrayList<HashMap<String, Object>>) param;
							// Each step of the path item, snippet, thumbnails, quality entry and
							// url is null-checked, so an empty result list or any missing key ends
							// with a null URL and no download.
							final HashMap<String, Object> video = (videos.size() > 0 ? BKArrayList.getDictionaryAtIndex(videos, 0) : null);
							final HashMap<String, Object> snippet = (video != null ? BKHashMap.getDictionaryForKey(video, "snippet") : null);
							final HashMap<String, Object> thumbnails = (snippet != null ? BKHashMap.getDictionaryForKey(snippet, "thumbnails") : null);
							final HashMap<String, Object> thumbnail = (thumbnails != null ? BKHashMap.getDictionaryForKey(thumbnails, resultQuality) : null);
							final Uri thumbnailURL = ( thumbnail != null ? BKHashMap.getURLForKey(thumbnail, "url") : null );
						    // The destroyed check skips the download when the view was released
						    // while the query was pending.
						    if ( thumbnailURL != null && YouTubeImageView.this.destroyed() == false )
						    {
						    	YouTubeImageView.this.loadImageAtURL(thumbnailURL, imageName, new RunBlock()
							    	{
										@Override
										public void run(Object param)
										{
											PapyrusImage image = (PapyrusImage) param;
											// Checked again because the download finishes later
											// still, and the view may have been destroyed in the
											// meantime.
											if ( YouTubeImageView.this.destroyed() == false )
											{
												YouTubeImageView.this.setImage(image);
											}
										}
									});
						    }
						}
					});
			}
			else
			{
				// Cache hit: the image is set synchronously and no query is made.
				this.setImage(image);
			}
		}
		else
		{
			// Reached only without a video id; follows the same cache, query, parse and download
			// flow as the video branch, but queries channels.
			String channel = this.valueForProperty("channel", null);
			if ( channel != null )
			{
				String quality = this.valueForProperty("quality", "default");
				final String imageName = String.format("youtube-thumbnail-%s@%s", channel, quality);
				final String resultQuality = quality;
				PapyrusImage image = this.getCachedImageNamed(imageName);
				if ( image == null )
				{
					mYouTubeStore.queryChannelsForIdentifiers(BKArrayList.getArrayWithObjects(new String[]{channel}), 
							new Range(0, 1), 
							new RunBlock()
							{
								@Override
								public void run(Object param)
								{
									ArrayList<HashMap<String, Object>> channels = (ArrayList<HashMap<String, Object>>) param;
									// This local map shadows the outer channel identifier;
									// imageName was already built from the identifier before the
									// query.
									final HashMap<String, Object> channel = (channels.size() > 0 ? BKArrayList.getDictionaryAtIndex(channels, 0) : null);
									final HashMap<String, Object> snippet = (channel != null ? BKHashMap.getDictionaryForKey(channel, "snippet") : null);
									final HashMap<String, Object> thumbnails = (snippet != null ? BKHashMap.getDictionaryForKey(snippet, "thumbnails") : null);
									final HashMap<String, Object> thumbnail = (thumbnails != null ? BKHashMap.getDictionaryForKey(thumbnails, resultQuality) : null);
									final Uri thumbnailURL = ( thumbnail != null ? BKHashMap.getURLForKey(thumbnail, "url") : null );
								    if ( thumbnailURL != null && YouTubeImageView.this.destroyed() == false )
								    {
								    	YouTubeImageView.this.loadImageAtURL(thumbnailURL, imageName, new RunBlock()
									    	{
												@Override
												public void run(Object param)
												{
													PapyrusImage image = (PapyrusImage) param;
													if ( YouTubeImageView.this.destroyed() == false )
													{
														YouTubeImageView.this.setImage(image);
													}
												}
											});
								    }
								}
							});
				}
				else
				{
					this.setImage(image);
				}
				
			}
			else
			{
				// Last fallback; if none of the three properties is set, setObject does nothing
				// beyond the superclass call.
				String playlist = this.valueForProperty("playlist", null);
				if ( playlist != null )
				{
					String quality = this.valueForProperty("quality", "default");
					final String imageName = String.format("youtube-thumbnail-%s@%s", playlist, quality);
					final String resultQuality = quality;
					PapyrusImage image = this.getCachedImageNamed(imageName);
					if ( image == null )
					{
						// Playlist query, parsed through the same snippet and thumbnails path as
						// videos and channels.
						mYouTubeStore.queryPlaylistsForIdentifiers(BKArrayList.getArrayWithObjects(new String[]{playlist}), 
								new Range(0, 1), 
								new RunBlock()
								{
									@Override
									public void run(Object param)
									{
										ArrayList<HashMap<String, Object>> playlists = (ArrayList<HashMap<String, Object>>) param;
										final HashMap<String, Object> playlist = (playlists.size() > 0 ? BKArrayList.getDictionaryAtIndex(playlists, 0) : null);
										final HashMap<String, Object> snippet = (playlist != null ? BKHashMap.getDictionaryForKey(playlist, "snippet") : null);
										final HashMap<String, Object> thumbnails = (snippet != null ? BKHashMap.getDictionaryForKey(snippet, "thumbnails") : null);
										final HashMap<String, Object> thumbnail = (thumbnails != null ? BKHashMap.getDictionaryForKey(thumbnails, resultQuality) : null);
										final Uri thumbnailURL = ( thumbnail != null ? BKHashMap.getURLForKey(thumbnail, "url") : null );
									    if ( thumbnailURL != null && YouTubeImageView.this.destroyed() == false )
									    {
									    	YouTubeImageView.this.loadImageAtURL(thumbnailURL, imageName, new RunBlock()
										    	{
													@Override
													public void run(Object param)
													{
														PapyrusImage image = (PapyrusImage) param;
														if ( YouTubeImageView.this.destroyed() == false )
														{
															YouTubeImageView.this.setImage(image);
														}
													}
												});
									    }
									}
								});
					}
					else
					{
						this.setImage(image);
					}
				}
			}
		}
	}
}
