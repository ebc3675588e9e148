/*
 * Supplies the cells of a landscape grid, sizing each cell from the column width and loading its
 * thumbnail from one of three sources: app assets for built-in entries, the server for http ids,
 * and the local thumbnail directory otherwise. setColumnWidth must be called before any cell is
 * built, because it sets the cell height and creates the rounding transformation. The selected
 * position is shown by activating the cell's selector view.
 */
package yo.host.ui.landscape;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import yo.app.R;
import yo.lib.radar.utils.LayoutUtils;
import yo.lib.skyeraser.core.FileStorage;
import yo.lib.ui.RoundedTransformation;

public class LandscapeGridAdapter extends BaseAdapter {
	private List<LandscapeOrganizerActivity.LandscapeEntry> items;
	private final LayoutInflater inflater;
	private final float aspectRatio;
	private int columnWidth;
	private int itemSize;
	private int selectedPosition;
	private final FileStorage storage;
	private final int noSelection;
	private final int padding;
	private RoundedTransformation transformation;
	private final int selectionStrokeWidth;

	public LandscapeGridAdapter(Context context, List<LandscapeOrganizerActivity.LandscapeEntry> list) {
		this.items = list;
		this.inflater = LayoutInflater.from(context);
		// Width-to-height ratio of a cell: a column 282 px wide gives cells 200 px high.
		this.aspectRatio = 1.41F;
		this.storage = new FileStorage(context);
		this.noSelection = -1;
		this.selectedPosition = this.noSelection;
		this.padding = LayoutUtils.convertDipToPixels(context, 5);
		this.selectionStrokeWidth = context.getResources().getDimensionPixelSize(R.dimen.gallery_item_selection_stroke_width);
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		View view = convertView;
		LandscapeOrganizerActivity.LandscapeEntry item = (LandscapeOrganizerActivity.LandscapeEntry) getItem(position);
		// The picture is inset by the selection stroke on both sides: a 282 px column with a 4 px
		// stroke leaves 274 px.
		int pictureWidth = this.columnWidth - (this.selectionStrokeWidth * 2);
		int pictureHeight = this.itemSize - (this.selectionStrokeWidth * 2);
		ImageView imageView;
		// Sizes are applied only to newly inflated views; recycled views keep the size they were
		// created with.
		if (view == null) {
			view = this.inflater.inflate(R.layout.landscape_organizer_grid_item, viewGroup, false);
			view.setLayoutParams(new AbsListView.LayoutParams(this.columnWidth, this.itemSize));
			imageView = (ImageView) view.findViewById(R.id.picture);
			ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
			layoutParams.width = pictureWidth;
			layoutParams.height = pictureHeight;
			imageView.setLayoutParams(layoutParams);
		} else {
			imageView = (ImageView) view.findViewById(R.id.picture);
		}
		view.findViewById(R.id.selector).setActivated(position == this.selectedPosition);
		String landscapeId = item.landscapeId;
		if (item.isBuiltIn()) {
			// The asset name uses the text after the id's last dot: an id ending in ".forest"
			// loads landscape_thumb_forest.jpg.
			Picasso.with(viewGroup.getContext()).load("file:///android_asset/landscape/thumb/landscape_thumb_" + landscapeId.substring(landscapeId.lastIndexOf(".") + 1, landscapeId.length()) + ".jpg").placeholder(R.drawable.landscape_thumb_placeholder).fit().transform(this.transformation).into(imageView);
		} else {
			String dir = this.storage.getDirPath(FileStorage.DIR_LANDSCAPE_THUMBNAILS);
			
			String fileName = Uri.parse(landscapeId).getLastPathSegment();

			// Local thumbnails are named after the last path segment of the id, plus ".thumb_new".
			String thumbnailPath = "file://" + (new File(dir + File.separator + fileName + ".thumb_new").getAbsolutePath());

			// remote landscapes load their thumbnail from the server instead of the local file
			if(landscapeId.startsWith("http") || landscapeId.startsWith("https")) {
				thumbnailPath = landscapeId + "/thumb.jpg";
			}

			Picasso.with(viewGroup.getContext()).load(thumbnailPath).placeholder(R.drawable.landscape_thumb_placeholder).fit().transform(this.transformation).into(imageView);
		}
		((TextView) view.findViewById(R.id.text)).setText(item.name);
		return view;
	}

	public void setSelectedPosition(int position) {
		this.selectedPosition = position;
	}

	public void setColumnWidth(int width) {
		this.columnWidth = width;
		// The height is truncated to an int; the transformation is rebuilt on every call.
		this.itemSize = (int) (this.columnWidth / this.aspectRatio);
		this.transformation = new RoundedTransformation(this.padding, 0);
	}

	public int getItemSize() {
		return this.itemSize;
	}
}
