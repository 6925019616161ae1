package com.galnovio.wonderfie.image;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

/**
 * 重复使用ImageLoader，不直接使用ImageLoader的私有静态单例
 * 管理ImageLoader配置（例如：设置cacheDir或者placeholder后，后面所有的调用都使用该配置）
 */
public class ImageLoader {

	/**
	 * The three option sets differ only in the arguments passed to v and w. Each set is built once
	 * in initOptions, so every constructor assigns considerExif before calling it; a later change
	 * would not reach options that already exist.
	 */
	private DisplayImageOptions cachedOptions;
	private DisplayImageOptions uncachedOptions;
    private DisplayImageOptions legacyOptions; // used when needsLegacyDecoding() is true
	private ImageDownloader downloader;
	/**
	 * Joined to the url hash with no separator, so a directory value needs its trailing slash. The
	 * downloader receives this value only when it is first created, so setCacheDir afterwards
	 * changes only the hash lookups done in this class.
	 */
	private String cacheDir;
	private Drawable placeholder;
    private boolean considerExif = false; // the options' cacheInMemory

    /**
     * Initializes options for image caching
     *
     * @param placeholder
     *            Placeholder drawable. May be null
     * @param imageConfig
     * 			  Color space type
     */
    private void initOptions(Drawable placeholder, Bitmap.Config imageConfig) {
        // The placeholder is also kept in a field, because displayImageWithPlaceholder sets it on
        // the view directly.
        ImageScaleType imageSizeType = ImageScaleType.EXACTLY;
		this.placeholder = placeholder;

		// cached options
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(considerExif);
        builder.cacheOnDisk(true);
        builder.imageScaleType(imageSizeType);
        builder.showImageOnLoading(placeholder);
        builder.considerExifParams(true);
        builder.bitmapConfig(imageConfig);
		cachedOptions = builder.build();

		// uncached options
        final DisplayImageOptions.Builder uncachedBuilder = new DisplayImageOptions.Builder();
        uncachedBuilder.cacheInMemory(considerExif);
        uncachedBuilder.cacheOnDisk(false);
		uncachedBuilder.imageScaleType(imageSizeType);
        uncachedBuilder.showImageOnLoading(placeholder);
        uncachedBuilder.considerExifParams(true);
        uncachedBuilder.bitmapConfig(imageConfig);
		uncachedOptions = uncachedBuilder.build();

        // legacy options, always cached in memory
        final DisplayImageOptions.Builder legacyBuilder = new DisplayImageOptions.Builder();
        legacyBuilder.cacheInMemory(true);
        legacyBuilder.cacheOnDisk(true);
        legacyBuilder.imageScaleType(imageSizeType);
        legacyBuilder.showImageOnLoading(placeholder);
        legacyBuilder.considerExifParams(true);
        legacyBuilder.bitmapConfig(imageConfig);
        legacyOptions = legacyBuilder.build();
	}

    /**
     * True when the version parsed from the uri lies between 21 and 25.
     *
     * @param imageURI
     * @return
     */
    private boolean needsLegacyDecoding(final String imageURI) {
        final SystemVersion.Info info = SystemVersion.parse(imageURI);
        // A null result means the uri is never treated as legacy.
        if (info != null) {
            if (info.level >= 21 && info.level <= 25) {
                return true;
            }
        }
        return false;
    }

    public ImageLoader(final String cacheDir) {
		this.cacheDir = cacheDir;
		initOptions(null, Bitmap.Config.RGB_565);
	}
	public ImageLoader(final String cacheDir, final boolean considerExif) {
        this.considerExif = considerExif;
		this.cacheDir = cacheDir;
		initOptions(null, Bitmap.Config.RGB_565);
	}
	public ImageLoader(final String cacheDir, final Bitmap.Config imageConfig) {
		this.cacheDir = cacheDir;
		initOptions(null, imageConfig);
	}
	public ImageLoader(final String cacheDir, final Drawable placeholder) {
		this.cacheDir = cacheDir;
		initOptions(placeholder, Bitmap.Config.RGB_565);
	}
    public ImageLoader(final String cacheDir, final Drawable placeholder, final boolean considerExif) {
        this.considerExif = considerExif;
        this.cacheDir = cacheDir;
        initOptions(placeholder, Bitmap.Config.RGB_565);
    }
	/**
	 * Constructors without cacheDir leave it null, so displayImage skips the cache lookup and urls
	 * take the cached options.
	 */
	public ImageLoader() {
		initOptions(null, Bitmap.Config.RGB_565);
	}
	public ImageLoader(final Bitmap.Config imageConfig) {
		initOptions(null, imageConfig);
	}
    public ImageLoader(final boolean considerExif) {
        this.considerExif = considerExif;
        initOptions(null, Bitmap.Config.RGB_565);
    }
	public ImageLoader(final Drawable placeholder, final boolean considerExif) {
        this.considerExif = considerExif;
		initOptions(placeholder, Bitmap.Config.RGB_565);
	}
	
	public void setCacheDir(String cacheDir) {
		this.cacheDir = cacheDir;
	}
	
	////////////////////////////////////////////////////////////////////
	
	public void cancelDownload() {
		if (downloader != null)
			downloader.cancelAll();
	}
	/**
	 * clear memory
	 */
	public static void clearMemoryCache() {
		// Static, so it acts on the library's shared loader and not on this instance's options or downloader.
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().clearMemoryCache();
	}
	
	/**
	 * display image from local path or resID or url
	 * <p>urls not yet in cacheDir are loaded with the cached options
	 * @param source: local path / resID(Integer) / url(http)
	 * @param imageView
	 */
	public void displayImage(final Object source, final ImageView imageView, final MessagePairCallback listener) {
		String uri = null;
        boolean shouldCache = false;
		
		if (source instanceof Integer) {
			uri = "drawable://" + source;
		} else {
			uri = source.toString();
			try {
				// if source is resID's string
				uri = "drawable://" + Integer.valueOf(uri);
			} catch (Exception e) {
				// if source is url string
				if (URLUtil.isValidUrl(uri)) {
                    shouldCache = true;
					if (!TextUtils.isEmpty(cacheDir)) {
						// On a hit the url is replaced by the cached file and shouldCache is
						// cleared, so the image goes through the uncached or legacy options
						// instead.
						final String cached = cacheDir+JsonUtils.md5Hex(uri.getBytes());
						if (new File(cached).exists()) {
							uri = "file://"+cached;
                            shouldCache = false;
						}
					}
				} else { // if source is local image path
					uri = "file://"+uri;
				}
			}
		}
		
		if (uri == null) return;

		ImageLoadingListener listener_ = null;
		if (listener != null) {
			// Only the callback that receives the bitmap is forwarded. It arrives as msg2.obj with
			// a null first message, and the other three callbacks give the listener nothing.
			listener_ = new ImageLoadingListener() {
				
				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					final Message msg = new Message();
					msg.obj = loadedImage;
					listener.handle(null, msg);
				}
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			};
		}

        // shouldCache is true only for a url with no file under cacheDir. The legacy check applies
        // only to the other branch.
        if (shouldCache) {
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(uri, imageView, cachedOptions, listener_);
        } else {
            if (needsLegacyDecoding(uri)) {
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(uri, imageView, legacyOptions, listener_);
            } else {
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(uri, imageView, uncachedOptions, listener_);
            }
        }
	}
	
	/**
	 * display image from url
	 * @param url
	 * @param imageView
	 * @param startListener
	 * @param completeListener
	 */	
	public void displayImageWithListeners(final Object url, final ImageView imageView,
			final MessagePairCallback startListener, final MessagePairCallback completeListener) {
		displayImageWithPlaceholder(url, imageView, null, startListener, completeListener);
	}
	
	
	/**
	 * Shows the placeholder, then the image; urls are downloaded to the cache first.
	 * @param url
	 * @param imageView
	 */
	public void displayImageWithPlaceholder(final Object url, final ImageView imageView,
			final MessagePairCallback startListener, final MessagePairCallback completeListener,
			final MessagePairCallback progressListener) {
		
		final String uri = url.toString();
		// The tag records which uri the view currently wants, and it is set before any download
		// starts, so the completion check below can see reuse.
		imageView.setImageDrawable(placeholder);
		imageView.setTag(uri);
		
		if (!URLUtil.isValidUrl(uri)) {// if url is not a url, invoke displayImage (it will load local-image)
			// Local sources go through displayImage with no listener, so startListener and
			// completeListener never fire for them.
			displayImage(uri, imageView, null);
		} else {// if the url string is a image url, should download it
			if (downloader == null) downloader = new ImageDownloader(cacheDir);
			final String cached = downloader.buildCacheKey(uri);

			if (new File(cached).exists()) {
				displayImage(cached, imageView, null);
			} else {
				if (startListener != null) startListener.handle(null, null);
				
				final MessagePairCallback complete_ = new MessagePairCallback() {
					@Override
					public void handle(Message msg1, Message msg2) {
						// If the view was given another uri while downloading, the result is
						// dropped and completeListener is not called.
						if (uri.equals(imageView.getTag())) {
							displayImage(uri, imageView, null);
							if (completeListener != null) completeListener.handle(null, null);
						}
					}
				};
				downloader.download(uri, cached, complete_, progressListener);
			}
		}
	}
	
	/**
	 * load a cached or local image; a url not yet cached is downloaded and null is returned
	 * @param source
	 * @param imageSize
	 * @param startListener called when a download starts
	 * @param completeListener
	 * @param progressListener
	 * @return
	 */
	public Bitmap loadBitmap(final String source,
			final ImageSize imageSize,
			final MessagePairCallback startListener,
			final MessagePairCallback completeListener,
			final MessagePairCallback progressListener) {
		
		// Returns null whenever a download has to start. The caller learns of completion through
		// completeListener and must call again to get the bitmap.
		Bitmap bitmap = null;
		
		if (URLUtil.isValidUrl(source)) {// if source is a url, load it from cache or download it
			if (downloader == null) downloader = new ImageDownloader(cacheDir);
			final String cached = downloader.buildCacheKey(source);
			
			if (new File(cached).exists()) {// load from local storage
				bitmap = loadBitmapFromSource(cached, imageSize);
			} else {// first load from net-storage
				downloader.download(source, cached, completeListener, null);
				if (startListener != null) {
					startListener.handle(null, null);
				}
			}
		} else {// load from asset or file or other path
			bitmap = loadBitmapFromSource(source, imageSize);
		}
		
		return bitmap;
	}
	
    /**
     * preLoaded the cached image
     * @param uri
     */
    public void preloadImage(final String uri) {
        // The downloader is created even when uri is not a url, but only urls are downloaded.
        if (downloader == null) downloader = new ImageDownloader(cacheDir);
        if (URLUtil.isValidUrl(uri)) {
            downloader.download(uri, downloader.buildCacheKey(uri), null, null);
        }
    }
    /**
     * download picture to local
     * @param uri
     * @param completeListener
     * @param progressListener
     */
    public void downloadImage(final String uri, final MessagePairCallback completeListener, final MessagePairCallback progressListener) {
		if (downloader == null) downloader = new ImageDownloader(cacheDir);
		if (URLUtil.isValidUrl(uri)) {
			downloader.download(uri, downloader.buildCacheKey(uri), completeListener, progressListener);
		}
	}
	
	/**
	 * 
	 * @param storePath
	 */
	public void downloadTo(final String uri, final String storePath, final MessagePairCallback completeListener, final MessagePairCallback progressListener) {
		if (downloader == null) downloader = new ImageDownloader(cacheDir);
		// Unlike downloadImage, uri is not checked as a url before it is handed to the downloader.
		downloader.download(uri, storePath, completeListener, progressListener);
	}
	
    /**
     *
     * @param source Asset, file path, or URL
     * @return
     */
    public Bitmap getCachedBitmap(final Object source) {

        // Never downloads. A url without a cached file gives null, and no size is passed, unlike
        // loadBitmapFromSource.
        String uri = null;

        if (source instanceof Integer) {
            // If Integer => R_id
            uri = "drawable://" + source;
        }
        else {
            // If String, may be an URL or regular filepath
            uri = source.toString();

            try {
                // if source is resID's string
                uri =  "drawable://" + Integer.valueOf(uri);
            }
            catch (Exception e) {

                try {
                    // if source is URL string
                    if (!URLUtil.isValidUrl(uri)) {
                        // Otherwise, this is just a regular filepath => Add file schema and continue
                        uri = "file://" + uri;
                    } else {
                        // If is a valid URL string
                        // Try to fetch from disk/cache
                        final String cachePath = cacheDir + JsonUtils.md5Hex(uri.getBytes());
                        if (new File(cachePath).exists()) {
                            // If exists, make path usable by ImageLoader
                            uri = "file://" + cachePath;
                        } else {
                            // If does not exist, clear URI
                            uri = null;
                        }
                    }
                } catch (final Exception resolveError) {
                    resolveError.printStackTrace();
                    uri = null;
                }
            }
        }

        if (uri == null) {
            return null;
        }
        else {
            if (needsLegacyDecoding(uri)) {
                return com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImageSync(uri, null, legacyOptions);
            } else {
                return com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImageSync(uri, null, uncachedOptions);
            }
        }

    }
	public Bitmap loadBitmapFromSource(final Object source, final ImageSize imageSize) {

		String uri = null;

		if (source instanceof Integer) {
			uri = "drawable://" + source;
		} else {
			uri = source.toString();
			try {
                // if source is resID's string
				uri =  "drawable://" + Integer.valueOf(uri);
			} catch (Exception e) {

                try {
                    // if source is URL string
                    if (!URLUtil.isValidUrl(uri)) {
                        // Otherwise, this is just a regular filepath => Add file schema and continue
                        uri = "file://" + uri;
                    } else {
                        // If is a valid URL string
                        // Try to fetch from disk/cache
                        final String cachePath = cacheDir + JsonUtils.md5Hex(uri.getBytes());
                        if (new File(cachePath).exists()) {
                            // If exists, make path usable by ImageLoader
                            uri = "file://" + cachePath;
                        } else {
                            // If does not exist, clear URI
                            uri = null;
                        }
                    }
                } catch (final Exception resolveError) {
                    resolveError.printStackTrace();
                    uri = null;
                }
            }
		}

		if (uri == null) {
		    return null;
        }
        else {
            if (needsLegacyDecoding(uri)) {
                return com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImageSync(uri, imageSize, legacyOptions);
            } else {
                return com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImageSync(uri, imageSize, uncachedOptions);
            }
        }
	}
}
