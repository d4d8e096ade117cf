/*
 * Builds the rows of a list or grid of folders and media files, inflating one of three layouts
 * picked by the grid mode of the list type and caching each row's child views in a ViewHolder
 * stored as its tag. Setters store display state such as list type, view mode, thumbnail size,
 * text sizes, selection mode and thumbnail visibility, and getView reads it on every bind; setters
 * that change row appearance usually call notifyDataSetChanged. Thumbnail and info loading, grid
 * styling, button padding and grid text size come from a GridLayoutHelper that setListType creates
 * once and restyles afterwards. Checked state lives on the BrowserItem objects, the selection
 * queries scan the item list, and check changes are reported to the activity, which the casts
 * require to be a JFolderBrowserWnd.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.ColorFilter;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.selneria.jetaudio.folderBrowser.JFolderBrowserWnd;

import java.util.ArrayList;
import java.util.List;

public class ItemListAdapter extends BaseAdapter {
    /**
     * Can be set to null through setItems; getCount and getItem then report an empty adapter, so
     * getView is not reached.
     */
    private List<BrowserItem> items;
    private LayoutInflater inflater;
    /**
     * Created by the first setListType call, which the constructor makes, so it is non-null once
     * construction finishes.
     */
    private GridLayoutHelper thumbnailLoader;
    private boolean selectionMode;
    /**
     * Charset name handed to ArtistNameUtils.convert for each file's title and artist.
     */
    private String charsetName;
    private boolean showThumbnails;
    /**
     * View modes 10, 11 and 12 swap which text goes to the title and subtitle views in getView.
     */
    private int viewMode;
    private Context context;
    private Activity activity;
    /**
     * Read only through AppUtils.getGridMode: mode 0 builds list rows, modes 1 and 2 build the two
     * grid styles.
     */
    private int listType;
    private int itemLayoutId;
    /**
     * Zero means list rows keep their inflated height; grid modes use it as the icon frame's width
     * and height.
     */
    private int thumbnailSize;
    /**
     * These four pixel sizes are set together by setTextSizes; zero means no list text size has
     * been chosen.
     */
    private int titleTextSize;
    private int subtitleTextSize;
    private int indexTextSize;
    private int extraTextSize;
    /**
     * Position of the folder drawn as selected in list mode, or -1 for none.
     */
    private int selectedPosition;

    public GridLayoutHelper getThumbnailLoader() {
        return this.thumbnailLoader;
    }

    /**
     * Some fields stay null depending on the layout: extraView and menuButton are looked up only
     * in list mode and checkContainer only in grid modes, so getView null-checks them or guards
     * them by grid mode.
     */
    static class ViewHolder {
        View backgroundView;
        View checkContainer;
        CheckBox checkBox;
        View frameView;
        ImageView iconView;
        TextView indexView;
        TextView nameView;
        View rowView;
        TextView subtitleView;
        TextView titleView;
        ImageView menuButton;
        TextView extraView;
        ImageView moreButton;

        ViewHolder() {
        }
    }

    /**
     * setListType comes last because it needs context and activity to build the GridLayoutHelper
     * and picks the real item layout.
     */
    public ItemListAdapter(Context context, Activity activity, int type) {
        this.items = new ArrayList<>();
        this.selectionMode = false;
        this.charsetName = "8859_1";
        this.showThumbnails = true;
        this.viewMode = 2;
        this.listType = 0;
        this.itemLayoutId = 2130903129;
        this.thumbnailSize = 0;
        this.titleTextSize = 0;
        this.subtitleTextSize = 0;
        this.indexTextSize = 0;
        this.extraTextSize = 0;
        this.selectedPosition = -1;
        this.context = context;
        this.activity = activity;
        this.inflater = LayoutInflater.from(context);
        setListType(type);
    }

    /**
     * From Lollipop on, and before Honeycomb, nothing is done and the icon keeps its current
     * filter.
     */
    private void tintIcon(ImageView imgIcon, boolean tint) {
        if (AndroidVersion.isHoneycombOrLater()) {
            // Only runs from Honeycomb on when the device is older than Lollipop. If no accent
            // colours are available, the filter is cleared instead.
            if (!AndroidVersion.isLollipopOrLater()) {
                if (tint) {
                    // The first accent colour is used as the tint.
                    int colors[] = AccentColors.getAccentColors(this.context);
                    if (colors != null) {
                        imgIcon.setColorFilter(colors[0]);
                        return;
                    }
                    imgIcon.setColorFilter((ColorFilter) null);
                    return;
                }
                imgIcon.setColorFilter((ColorFilter) null);
            }
        }
    }

    public void setViewMode(int mode) {
        this.viewMode = mode;
    }

    public void setCharsetName(String charset) {
        this.charsetName = charset;
    }

    /**
     * Does not notify the adapter, so the caller must do so; the selected position is cleared
     * because it indexed the old list.
     */
    public void setItems(List<BrowserItem> items) {
        this.selectedPosition = -1;
        this.items = items;
    }

    public void setShowThumbnails(boolean show) {
        // Notifies only when the value really changes, so repeated calls with the same flag cost
        // nothing.
        if (this.showThumbnails != show) {
            notifyDataSetChanged();
        }
        this.showThumbnails = show;
    }

    /**
     * Same effect as releaseController: both hand off to the helper's release.
     */
    public void release() {
        this.thumbnailLoader.release();
    }

    /**
     * Grid mode 1, grid mode 2 and any other mode each pick their own item layout.
     */
    public void setListType(int type) {
        this.listType = type;
        if (AppUtils.getGridMode(this.listType) == 1) {
            this.itemLayoutId = 2130903132;
        } else if (AppUtils.getGridMode(this.listType) == 2) {
            this.itemLayoutId = 2130903133;
        } else {
            this.itemLayoutId = 2130903129;
        }
        // The helper is built only once; later list-type changes restyle the existing helper.
        if (this.thumbnailLoader == null) {
            this.thumbnailLoader = new GridLayoutHelper(this.context, this.activity, this.listType);
        } else {
            this.thumbnailLoader.setLayoutStyle(this.context, this.activity, this.listType);
        }
    }

    public void setSelectionMode(boolean visible) {
        this.selectionMode = visible;
    }

    public void releaseController() {
        this.thumbnailLoader.release();
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    /**
     * A null list does nothing; otherwise every item is marked, visible rows are rebound and the
     * activity is told 1 for checked or 0 for cleared.
     */
    public void setAllChecked(boolean checked) {
        if (this.items != null) {
            for (BrowserItem item : this.items) {
                item.setChecked(checked);
            }
            notifyDataSetChanged();
            ((JFolderBrowserWnd) this.activity).updateActionButtons(checked ? 1 : 0);
        }
    }

    public void setThumbnailSize(int size) {
        if (size != this.thumbnailSize) {
            this.thumbnailSize = size;
            notifyDataSetChanged();
        }
    }

    /**
     * Returns null for a null or empty list, otherwise the positions of checked items, leaving out
     * folders with a negative folder id; with checked items [file, folder id -1, folder id 3] it
     * returns [0, 2], and with nothing checked an empty array.
     */
    public Integer[] getSelectableIndices() {
        if (this.items == null || this.items.size() == 0) {
            return null;
        }
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < this.items.size(); i++) {
            BrowserItem item = this.items.get(i);
            if (item.isChecked() && (!item.isFolder() || item.getFolderId() >= 0)) {
                indices.add(Integer.valueOf(i));
            }
        }
        return indices.toArray(new Integer[0]);
    }

    /**
     * Only size types 1 and 2 read dimension resources; any other type leaves all four at zero.
     */
    public void setTextSizes(int sizeType) {
        int titleSize = 0;
        int subtitleSize = 0;
        int indexSize = 0;
        int extraSize = 0;
        switch (sizeType) {
            case 1:
                titleSize = this.context.getResources().getDimensionPixelSize(2131361826);
                subtitleSize = this.context.getResources().getDimensionPixelSize(2131361829);
                indexSize = this.context.getResources().getDimensionPixelSize(2131361814);
                extraSize = this.context.getResources().getDimensionPixelSize(2131361817);
                break;
            case 2:
                titleSize = this.context.getResources().getDimensionPixelSize(2131361827);
                subtitleSize = this.context.getResources().getDimensionPixelSize(2131361830);
                indexSize = this.context.getResources().getDimensionPixelSize(2131361815);
                extraSize = this.context.getResources().getDimensionPixelSize(2131361818);
                break;
        }
        // Only the title size is compared, so the other three sizes are stored and rows rebound
        // only when the title size changes.
        if (titleSize != this.titleTextSize) {
            this.titleTextSize = titleSize;
            this.subtitleTextSize = subtitleSize;
            this.indexTextSize = indexSize;
            this.extraTextSize = extraSize;
            notifyDataSetChanged();
        }
    }

    /**
     * Collects media ids of checked non-folder items in list order; folders are always skipped,
     * unlike getSelectableIndices. Null for a null or empty list, an empty array when nothing
     * qualifies.
     */
    public long[] getSelectedIds() {
        if (this.items == null || this.items.size() == 0) {
            return null;
        }
        List<Long> resultList = new ArrayList<>();
        for (BrowserItem item : this.items) {
            if (!item.isFolder() && item.isChecked()) {
                resultList.add(Long.valueOf(item.getMediaId()));
            }
        }
        long[] result = new long[resultList.size()];
        for (int i = 0; i < resultList.size(); i++) {
            result[i] = resultList.get(i).longValue();
        }
        return result;
    }

    /**
     * Counts the same items getSelectedIds returns; any exception thrown while iterating yields 0.
     */
    public int countSelected() {
        int count = 0;
        if (this.items == null || this.items.size() == 0) {
            return 0;
        }
        try {
            for (BrowserItem item : this.items) {
                if (!item.isFolder() && item.isChecked()) {
                    count++;
                }
            }
            return count;
        } catch (Exception e) {
            return 0;
        }
    }

    public int getThumbnailSize() {
        return this.thumbnailSize;
    }

    public int getCount() {
        return this.items != null ? this.items.size() : 0;
    }

    public Object getItem(int position) {
        return this.items != null ? this.items.get(position) : null;
    }

    /**
     * The position is the id, so ids change when the list changes.
     */
    public long getItemId(int position) {
        return (long) position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View v;
        // A new row is inflated with the layout for the current list type; otherwise the recycled
        // row's holder is reused.
        if (convertView == null) {
            v = this.inflater.inflate(this.itemLayoutId, null);
            holder = new ViewHolder();
            holder.rowView = v.findViewById(R.id.item_container);
            holder.iconView = (ImageView) v.findViewById(R.id.imgIcon);
            holder.nameView = (TextView) v.findViewById(R.id.folderName);
            holder.indexView = (TextView) v.findViewById(R.id.txtIndex);
            holder.frameView = v.findViewById(R.id.iconBorder);
            holder.backgroundView = v.findViewById(R.id.iconFrame);
            holder.checkBox = (CheckBox) v.findViewById(R.id.chkDelete);
            holder.moreButton = (ImageView) v.findViewById(R.id.optionsButton);
            // Grid layouts expose name, line2 and chkContainer; the list layout exposes line1,
            // line2b, txtDate and btnMenu instead.
            if (AppUtils.getGridMode(this.listType) != 0) {
                holder.titleView = (TextView) v.findViewById(R.id.name);
                holder.subtitleView = (TextView) v.findViewById(R.id.line2);
                holder.checkContainer = v.findViewById(R.id.chkContainer);
            } else {
                holder.titleView = (TextView) v.findViewById(R.id.line1);
                holder.subtitleView = (TextView) v.findViewById(R.id.line2b);
                holder.extraView = (TextView) v.findViewById(R.id.txtDate);
                holder.menuButton = (ImageView) v.findViewById(R.id.btnMenu);
                if (AndroidVersion.isLollipopOrLater()) {
                    // setImageTintList needs Lollipop or later, so older devices keep the
                    // drawable's own colours.
                    holder.menuButton.setImageTintList(ColorStateList.valueOf(-7303024));
                }
            }
            v.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            v = convertView;
        }
        // items is non-null here because getCount returned a positive count.
        BrowserItem item = this.items.get(position);
        if (holder.menuButton != null) {
            // The listener is replaced on every bind; it casts the clicked view's context to an
            // Activity and opens the context menu for the button.
            holder.menuButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    ((Activity) v.getContext()).openContextMenu(v);
                }
            });
        }
        if (holder.moreButton != null) {
            // Horizontal padding comes from the helper, and the current top padding is reused for
            // the bottom.
            int paddingLeft = this.thumbnailLoader.buttonPaddingLeft;
            int paddingRight = this.thumbnailLoader.buttonPaddingRight;
            int paddingTop = holder.moreButton.getPaddingTop();
            holder.moreButton.setPadding(paddingLeft, paddingTop, paddingRight, paddingTop);
            holder.moreButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    ((Activity) v.getContext()).openContextMenu(v);
                }
            });
        }
        holder.titleView.setSelected(true);
        holder.subtitleView.setSelected(true);
        int newSize;
        if (AppUtils.getGridMode(this.listType) != 0) {
            if (AppUtils.getGridMode(this.listType) == 1) {
                // Grid mode 1 resizes and restyles a row only when its icon frame width differs
                // from thumbnailSize, so a recycled row is restyled once per size change.
                if (holder.backgroundView.getLayoutParams().width != this.thumbnailSize) {
                    holder.backgroundView.getLayoutParams().width = this.thumbnailSize;
                    holder.backgroundView.getLayoutParams().height = this.thumbnailSize;
                    this.thumbnailLoader.applyGridStyle(holder.frameView);
                    holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.thumbnailLoader.textSize);
                    holder.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.thumbnailLoader.textSize);
                }
            } else if (holder.backgroundView.getLayoutParams().width != this.thumbnailSize) {
                holder.backgroundView.getLayoutParams().width = this.thumbnailSize;
                holder.backgroundView.getLayoutParams().height = this.thumbnailSize;
                this.thumbnailLoader.applyCardStyle(holder.frameView);
                holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.thumbnailLoader.textSize);
                holder.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.thumbnailLoader.textSize);
                // The name and index in the grid use smaller sizes: a textSize of 14 gives 12
                // for the name and 9 for the index.
                holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.thumbnailLoader.textSize - 2);
                holder.indexView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.thumbnailLoader.textSize - 5);
            }
        } else {
            // List rows take thumbnailSize as row height and 90% of it for the square icon frame:
            // a size of 100 gives a 90 by 90 frame.
            if (this.thumbnailSize > 0 && holder.rowView.getLayoutParams().height != this.thumbnailSize) {
                newSize = (int) (((float) this.thumbnailSize) * 0.9f);
                holder.backgroundView.getLayoutParams().width = newSize;
                holder.backgroundView.getLayoutParams().height = newSize;
                holder.rowView.getLayoutParams().height = this.thumbnailSize;
            }
            // getTextSize returns pixels, so rows already at titleTextSize are skipped. The name
            // view reuses the extra text size.
            if (this.titleTextSize > 0 && ((float) this.titleTextSize) != holder.titleView.getTextSize()) {
                holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) this.titleTextSize);
                holder.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) this.subtitleTextSize);
                holder.indexView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) this.indexTextSize);
                holder.extraView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) this.extraTextSize);
                holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) this.extraTextSize);
            }
        }
        String subtitleText;
        String detailText;
        SpannableString subtitleSpan = null;
        // These stay -1 for folders; mediaId below zero later picks the folder path for thumbnails
        // and info.
        long mediaId = -1;
        long albumId = -1;
        long artistId = -1;
        if (item.isFolder()) {
            holder.subtitleView.setVisibility(View.VISIBLE);
            // In both grid modes the more button shows only for folders with a non-negative id.
            if (AppUtils.getGridMode(this.listType) == 1) {
                if (holder.moreButton != null) {
                    if (item.getFolderId() >= 0) {
                        holder.moreButton.setVisibility(View.VISIBLE);
                    } else {
                        holder.moreButton.setVisibility(View.GONE);
                    }
                }
            } else if (AppUtils.getGridMode(this.listType) == 2) {
                if (holder.moreButton != null) {
                    if (item.getFolderId() >= 0) {
                        holder.moreButton.setVisibility(View.VISIBLE);
                    } else {
                        holder.moreButton.setVisibility(View.GONE);
                    }
                }
            } else {
                // List rows show the folder icon in the menu button, hidden but still taking space
                // for negative-id folders or in selection mode.
                holder.frameView.setVisibility(View.VISIBLE);
                holder.menuButton.setImageResource(ResourceUtils.getFolderIconResource(this.activity));
                if (item.getFolderId() < 0 || this.selectionMode) {
                    holder.menuButton.setVisibility(View.INVISIBLE);
                } else {
                    holder.menuButton.setVisibility(View.VISIBLE);
                }
            }
            if (holder.extraView != null) {
                holder.extraView.setVisibility(View.INVISIBLE);
                holder.extraView.setText("");
            }
            if (holder.indexView != null) {
                holder.indexView.setVisibility(View.GONE);
            }
            // Folders use their info text as subtitle and their name as title.
            subtitleText = item.getInfoText();
            detailText = item.getDetailText();
            holder.titleView.setText(item.getName());
        } else {
            SpannableString spannedSubtitle;
            holder.frameView.setVisibility(View.VISIBLE);
            holder.subtitleView.setVisibility(View.VISIBLE);
            if (holder.moreButton != null) {
                holder.moreButton.setVisibility(View.VISIBLE);
            }
            if (AppUtils.getGridMode(this.listType) == 0) {
                holder.menuButton.setVisibility(View.VISIBLE);
                holder.menuButton.setImageResource(ResourceUtils.getFileIconResource(this.activity));
            }
            if (AppUtils.getGridMode(this.listType) != 1) {
                holder.nameView.setVisibility(View.VISIBLE);
            }
            // Files always show the frame, subtitle and more button; the list layout shows the
            // file icon in the menu button.
            mediaId = item.getMediaId();
            albumId = item.getAlbumId();
            artistId = item.getArtistId();
            String titleText = ArtistNameUtils.convert(item.getTitle(), this.charsetName);
            String artistName = ArtistNameUtils.convert(item.getArtist(), this.charsetName);
            detailText = item.getDetailText();
            // The combined "title / artist" text is used only when both parts are non-empty. Style
            // 1 gets no span, so its subtitle falls back to subtitleText.
            if (TextUtils.isEmpty(titleText) || TextUtils.isEmpty(artistName)) {
                spannedSubtitle = null;
            } else {
                // With title "A" and artist "B" the title text becomes "A / B", and outside grid
                // mode 1 the span reads "A   B" with only the last character, the artist,
                // coloured.
                String combined = titleText + " / " + artistName;
                if (AppUtils.getGridMode(this.listType) != 1) {
                    spannedSubtitle = new SpannableString(titleText + "   " + artistName);
                    spannedSubtitle.setSpan(new ForegroundColorSpan(ResourceUtils.getArtistColor()), spannedSubtitle.length() - artistName.length(), spannedSubtitle.length(), 0);
                } else {
                    spannedSubtitle = null;
                }
                titleText = combined;
            }
            // Files show their info text in the extra view and a 1-based index, so item.index 0
            // shows as "1".
            if (holder.extraView != null) {
                holder.extraView.setVisibility(View.VISIBLE);
                holder.extraView.setText(item.getInfoText());
            }
            if (holder.indexView != null) {
                holder.indexView.setText(String.format("%d", new Object[]{Integer.valueOf(item.index + 1)}));
                holder.indexView.setVisibility(View.VISIBLE);
            }
            // View modes 10 to 12 put the title text in the title view and the item name in the
            // subtitle; other modes do the reverse.
            if (this.viewMode == 10 || this.viewMode == 11 || this.viewMode == 12) {
                holder.titleView.setText(titleText);
                subtitleText = item.getName();
            } else {
                holder.titleView.setText(item.getName());
                subtitleText = titleText;
            }
            subtitleSpan = spannedSubtitle;
        }
        if (holder.checkBox != null) {
            // Each bind replaces the listener, so a recycled checkbox writes to the item bound
            // last. It copies the new state to that item and reports +1 or -1 to the activity.
            holder.checkBox.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    if (cb != null) {
                        item.setChecked(cb.isChecked());
                    }
                    if (cb.isChecked()) {
                        ((JFolderBrowserWnd) ItemListAdapter.this.activity).updateActionButtons(1);
                    } else {
                        ((JFolderBrowserWnd) ItemListAdapter.this.activity).updateActionButtons(-1);
                    }
                }
            });
        }
        String path = item.getPath();
        String shortPath = path;
        // Folders with a negative id get "*" as their path key, other folders with paths longer
        // than one character get a normalized path, and files keep their full path.
        if (item.isFolder()) {
            if (item.getFolderId() < 0) {
                shortPath = "*";
            } else if (path.length() > 1) {
                shortPath = StringPaths.normalizeFolderPath(path);
            }
        }
        // Highlight items whose path is part of the current path
        String currentPath = AppUtils.getCurrentPath();
        // This branch is for rows not highlighted: no current path, a path key not contained in
        // it, or a key of one character or less, which includes "*".
        if (currentPath == null || !currentPath.contains(shortPath) || shortPath.length() <= 1) {
            if (AppUtils.getGridMode(this.listType) != 0) {
                if (AppUtils.getGridMode(this.listType) == 1) {
                    v.setBackgroundResource(2130837515);
                    holder.frameView.setBackgroundResource(2131623985);
                } else {
                    holder.backgroundView.setBackgroundResource(2130837515);
                    holder.frameView.setBackgroundResource(17170445);
                }
            } else {
                // List rows use the normal index badge and colour; only the folder at
                // selectedPosition gets the selected, tinted icon.
                holder.indexView.setBackgroundResource(2130838227);
                holder.indexView.setTextColor(ResourceUtils.getCountTextColor());
                if (item.isFolder()) {
                    holder.backgroundView.setBackgroundColor(0);
                    if (position == this.selectedPosition) {
                        holder.menuButton.setSelected(true);
                        tintIcon(holder.menuButton, true);
                    } else {
                        holder.menuButton.setSelected(false);
                        tintIcon(holder.menuButton, false);
                    }
                } else {
                    holder.backgroundView.setBackgroundResource(2130837517);
                    holder.menuButton.setSelected(false);
                    tintIcon(holder.menuButton, false);
                }
            }
        } else if (AppUtils.getGridMode(this.listType) != 0) {
            if (AppUtils.getGridMode(this.listType) == 1) {
                if (item.isFolder()) {
                    v.setBackgroundResource(2130837515);
                } else {
                    v.setBackgroundDrawable(ResourceUtils.getNowPlayingDrawable());
                }
                holder.frameView.setBackgroundColor(ResourceUtils.getGridNowPlayingColor());
            } else {
                if (item.isFolder()) {
                    holder.backgroundView.setBackgroundResource(2130837515);
                } else {
                    holder.backgroundView.setBackgroundDrawable(ResourceUtils.getNowPlayingDrawable());
                }
                holder.frameView.setBackgroundColor(ResourceUtils.getCardNowPlayingColor());
            }
        } else {
            // Highlighted list rows use the now-playing badge, and a highlighted folder's icon is
            // selected and tinted whatever selectedPosition is.
            holder.indexView.setBackgroundDrawable(ResourceUtils.getNowPlayingBadgeDrawable());
            holder.indexView.setTextColor(ResourceUtils.getNowPlayingTextColor());
            if (item.isFolder()) {
                holder.backgroundView.setBackgroundColor(0);
                holder.menuButton.setSelected(true);
                tintIcon(holder.menuButton, true);
            } else {
                holder.backgroundView.setBackgroundResource(2130837517);
                holder.menuButton.setSelected(false);
                tintIcon(holder.menuButton, false);
            }
        }
        // Checkboxes apply to files and to folders with a non-negative id; negative-id folders
        // always have theirs cleared and hidden.
        if (!item.isFolder() || item.getFolderId() >= 0) {
            if (this.selectionMode) {
                // In selection mode list rows hide the icon frame and menu button to make room for
                // the checkbox, while grid rows show the check container.
                if (AppUtils.getGridMode(this.listType) == 0) {
                    holder.frameView.setVisibility(View.INVISIBLE);
                    holder.menuButton.setVisibility(View.INVISIBLE);
                } else {
                    holder.checkContainer.setVisibility(View.VISIBLE);
                }
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setFocusable(true);
                holder.checkBox.setClickable(true);
                holder.checkBox.setChecked(item.isChecked());
            } else if (holder.checkBox.getVisibility() == View.VISIBLE) {
                holder.checkBox.setChecked(false);
                holder.checkBox.setVisibility(View.GONE);
                if (AppUtils.getGridMode(this.listType) == 0) {
                    holder.frameView.setVisibility(View.VISIBLE);
                    holder.menuButton.setVisibility(View.VISIBLE);
                } else {
                    holder.checkContainer.setVisibility(View.GONE);
                }
            }
        } else {
            holder.checkBox.setChecked(false);
            holder.checkBox.setVisibility(View.GONE);
            if (AppUtils.getGridMode(this.listType) != 0) {
                holder.checkContainer.setVisibility(View.GONE);
            }
        }
        // The coloured span is preferred; without one the plain subtitle text is shown.
        if (subtitleSpan != null) {
            holder.subtitleView.setText(subtitleSpan);
        } else {
            holder.subtitleView.setText(subtitleText);
        }
        holder.nameView.setText(detailText);
        holder.subtitleView.setTag(shortPath);
        holder.nameView.setTag(shortPath);
        // Grid mode 2 toggles the icon view, with INVISIBLE keeping its space, while other modes
        // show or remove the whole icon frame.
        if (this.showThumbnails) {
            if (AppUtils.getGridMode(this.listType) == 2) {
                holder.iconView.setVisibility(View.VISIBLE);
            } else {
                holder.backgroundView.setVisibility(View.VISIBLE);
            }
            // For folders, when the subtitle is empty the text views are passed along with the
            // type 5 load so the helper can fill them; files load with type 0 and their media,
            // album and artist ids.
            if (mediaId < 0) {
                if (TextUtils.isEmpty(subtitleText)) {
                    this.thumbnailLoader.loadThumbnail(5, holder.iconView, shortPath, -1, -1, -1, holder.subtitleView, "", holder.nameView, "");
                } else {
                    this.thumbnailLoader.loadThumbnail(5, holder.iconView, shortPath, -1, -1, -1, null, "", null, "");
                }
            } else {
                this.thumbnailLoader.loadThumbnail(0, holder.iconView, shortPath, mediaId, albumId, artistId, null, "", null, "");
            }
        } else {
            if (AppUtils.getGridMode(this.listType) == 2) {
                holder.iconView.setVisibility(View.INVISIBLE);
            } else {
                holder.backgroundView.setVisibility(View.GONE);
            }
            // With thumbnails off, only folders with an empty subtitle still get their info loaded
            // into the text views.
            if (mediaId < 0 && TextUtils.isEmpty(subtitleText)) {
                this.thumbnailLoader.loadInfo(5, shortPath, holder.subtitleView, "", holder.nameView, "");
            }
        }
        return v;
    }
}
