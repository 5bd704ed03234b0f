/*
 * Inflates the scan screen and keeps references to the size label, circular progress view and
 * result image for each of the five scan categories, handing them out through plain getters so
 * other code can reach them. onCreateView looks up all fifteen views, applies one Roboto typeface
 * to the five category captions and the five size labels, and tints the five images with one color
 * before returning the view. The getters do no checks; they return whatever the latest
 * onCreateView stored.
 */
package mr.battery.dr.junk;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import mr.battery.dr.R;
import mr.battery.dr.circularprogress.CircularProgressView;

/**
 * Holds the views for five scan categories: system cache, APK, ad cache, download and bin. Each
 * has a size label, a progress view and an image. Every field stays null until onCreateView has
 * inflated the layout, so each getter returns null before then.
 */
public class ScanFragment extends Fragment
{
	TextView sizeSystemCache;
	TextView sizeApk;
	TextView sizeAdCache;
	TextView sizeDownload;
	TextView sizeBin;
	CircularProgressView progressSystemCache;
	CircularProgressView progressApk;
	CircularProgressView progressAdCache;
	CircularProgressView progressDownload;
	CircularProgressView progressBin;
	ImageView imgSystemCache;
	ImageView imgApk;
	ImageView imgAdCache;
	ImageView imgDownload;
	ImageView imgBin;

	/**
	 * Each getter returns the reference stored by the latest onCreateView; if the view is
	 * recreated, references fetched earlier still point at the old, detached views.
	 */
	public TextView getApkSizeView() {
		return sizeApk;
	}

	public TextView getAdCacheSizeView() {
		return sizeAdCache;
	}

	public TextView getDownloadSizeView() {
		return sizeDownload;
	}

	public TextView getBinSizeView() {
		return sizeBin;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself; passing container still lets the layout root's parameters resolve against it.
		View view = inflater.inflate(R.layout.fragment_scan, container, false);

		// Each lookup is cast straight to its type: an id missing from the layout leaves the field
		// null, and the setTypeface or setColorFilter calls below then throw NullPointerException.
		sizeSystemCache = (TextView) view.findViewById(R.id.tv_size_system_cache);
		sizeApk = (TextView) view.findViewById(R.id.tv_size_apk);
		sizeAdCache = (TextView) view.findViewById(R.id.tv_size_ad_cache);
		sizeDownload = (TextView) view.findViewById(R.id.tv_size_download);
		sizeBin = (TextView) view.findViewById(R.id.tv_size_bin);

		progressSystemCache = (CircularProgressView) view.findViewById(R.id.pgb_scanning_system_cache);
		progressApk = (CircularProgressView) view.findViewById(R.id.pgb_scanning_apk);
		progressAdCache = (CircularProgressView) view.findViewById(R.id.pgb_scanning_ad_cache);
		progressDownload = (CircularProgressView) view.findViewById(R.id.pgb_scanning_download);
		progressBin = (CircularProgressView) view.findViewById(R.id.pgb_scanning_bin);

		imgSystemCache = (ImageView) view.findViewById(R.id.img_scaned_system_cache);
		imgApk = (ImageView) view.findViewById(R.id.img_scaned_apk);
		imgAdCache = (ImageView) view.findViewById(R.id.img_scaned_ad_cache);
		imgDownload = (ImageView) view.findViewById(R.id.img_scaned_download);
		imgBin = (ImageView) view.findViewById(R.id.img_scaned_bin);

		// The typeface is loaded once per onCreateView and shared by ten labels; getActivity() is
		// non-null here because onCreateView runs while the fragment is attached.
		Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
		((TextView)view.findViewById(R.id.tv_system_cache)).setTypeface(typeface);
		((TextView)view.findViewById(R.id.tv_apk)).setTypeface(typeface);
		((TextView)view.findViewById(R.id.tv_ad_cache)).setTypeface(typeface);
		((TextView)view.findViewById(R.id.tv_download)).setTypeface(typeface);
		((TextView)view.findViewById(R.id.tv_bin)).setTypeface(typeface);
		// The size labels get the same face as the captions found just above.
		sizeSystemCache.setTypeface(typeface);
		sizeApk.setTypeface(typeface);
		sizeAdCache.setTypeface(typeface);
		sizeDownload.setTypeface(typeface);
		sizeBin.setTypeface(typeface);

		// Resources.getColor(int) is the older single-argument form; ImageView.setColorFilter(int)
		// tints with SRC_ATOP, so the image's visible pixels take this color while transparent
		// areas stay clear.
		imgSystemCache.setColorFilter(getActivity().getResources().getColor(R.color.colorThumbTrue));
		imgApk.setColorFilter(getActivity().getResources().getColor(R.color.colorThumbTrue));
		imgAdCache.setColorFilter(getActivity().getResources().getColor(R.color.colorThumbTrue));
		imgDownload.setColorFilter(getActivity().getResources().getColor(R.color.colorThumbTrue));
		imgBin.setColorFilter(getActivity().getResources().getColor(R.color.colorThumbTrue));

		return view;
	}

	public TextView getSystemCacheSizeView() {
		return sizeSystemCache;
	}

	public ImageView getSystemCacheImage() {
		return imgSystemCache;
	}

	public ImageView getAdCacheImage() {
		return imgAdCache;
	}

	public ImageView getApkImage() {
		return imgApk;
	}

	public ImageView getBinImage() {
		return imgBin;
	}

	public ImageView getDownloadImage() {
		return imgDownload;
	}

	public CircularProgressView getSystemCacheProgress() {
		return progressSystemCache;
	}

	public CircularProgressView getAdCacheProgress() {
		return progressAdCache;
	}

	public CircularProgressView getApkProgress() {
		return progressApk;
	}

	public CircularProgressView getBinProgress() {
		return progressBin;
	}

	public CircularProgressView getDownloadProgress() {
		return progressDownload;
	}
}
