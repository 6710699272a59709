/*
 * Builds the grid cells of the path list from a mixed list of ListItemBase entries: new and other
 * headers with counts fixed at construction, a dummy header, and ContentItem thumbnails.
 * getItemViewType returns each entry's stored view type, and getView uses it to pick the layout
 * and holder class. A recycled view reuses the holder kept in its tag. A stored thumbnail id is
 * fetched through EntryQuery and passed by ThumbnailLoadCallback to the shared ImageLoader. An id
 * of 0 instead sends a generation request to the service controller, unless checkAll or flinging
 * is set. Check boxes follow the GridView's checked positions.
 */
package jp.co.welrirel.android.passnow.model;

import android.app.Activity;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.co.welrirel.android.passnow.PassnowServiceController;
import jp.co.welrirel.android.passnow.R;
import jp.co.welrirel.android.passnow.image.ImageLoader;
import jp.co.welrirel.android.passnow.query.EntryQuery;
import jp.co.welrirel.android.passnow.util.ListItemType;
import jp.co.welrirel.android.passnow.util.ThumbnailGrid;

/**
 * ファイル一覧画面のAdapter
 *
 * このクラスはListViewにsetが可能な基底クラスArrayAdapterを継承し、
 * パス一覧の表示行生成を担当する。
 * 必要な情報はContentItemに記憶させる。
 */
public class PassListAdapter  extends ArrayAdapter<Object>{
    /** ログのフィルタタグ */
    protected static final String logTag = new StringBuilder(PassListAdapter.class.getSimpleName()).append("-").toString();

    /** adapter内でLayoutInflaterを使用するためのインフレータ */
    private LayoutInflater inflater;

    /** 最新のパス観覧のヘッダ項目に表示する件数 */
    private int newHeaderCount = 0;

    /** その他・自作ファイルのヘッダ項目に表示する件数 */
    private int otherHeaderCount = 0;

    /** 一括処理で項目のチェックを実施するか否か */
    private boolean checkAll = false;

    /** フリック操作中か否か */
    private boolean flinging = false;

    /** 接続制御(サムネイル生成の要求先) */
    private PassnowServiceController connectionWorker;

    /** サムネイル画像データのキャッシュ */
    ImageLoader cache;

    /**
     * 生成時に表示行のテンプレートを生成する。
     *
     * @param context   表示に使用するContext
     * @param objects   表示するリスト
     * @param newCount  最新のファイルヘッダ項目に表示する件数
     * @param otherCount 自作・その他のファイルヘッダ項目に表示する件数
     */
    public PassListAdapter(Activity context,List<Object> objects ,int newCount ,int otherCount, PassnowServiceController connectionWorker) {
        super(context, 0, objects);
        inflater = LayoutInflater.from(context);
        // There is one ImageLoader per adapter, and every ThumbnailLoadCallback reaches it through
        // the package-visible cache field.
        cache = new ImageLoader(context, 192, "THUMBNAIL_CACHE_DB"
                , 5, true,false);
        this.newHeaderCount = newCount;
        this.otherHeaderCount =otherCount;
        this.connectionWorker = connectionWorker;
    }

    /**
     * サムネイルのView上での大きさを調整する。
     *
     * @param v 対象View
     */
    private void setThumbnailSize(View v) {
        // The width from ThumbnailGrid is applied to both sides, so each row type fills the same
        // square cell. The cast holds because the constructor accepts only an Activity as the
        // context.
        int size = (int) ThumbnailGrid.getThumbnailWidth((Activity) getContext());
        // The existing LayoutParams are changed in place. They exist because getView inflates with
        // the parent and attachToRoot false, which builds params from the parent.
        ViewGroup.LayoutParams param = v.getLayoutParams();
        param.width = size;
        param.height = size;
    }

    /**
     * サムネイル行 もしくは ListのcheckBox表示に、Checkedの表示を反映させる。
     *
     * @param holder    選択状態を反映させる対象のRowHolder
     * @param position  適用対象位置
     * @param parent    表示ListView
     */
    private void updateCheckState(RowHolder holder,int position ,  ViewGroup parent){
        // GridView returns null when no choice mode is set, and the box then stays visible but
        // unchecked.
        SparseBooleanArray check =((GridView)parent).getCheckedItemPositions();
        holder.checkBox.setVisibility(View.VISIBLE);
        // This resets the box first because holders are recycled, so a tick left from another
        // position would otherwise remain when check is null.
        holder.checkBox.setChecked(false);
        if(check != null){
            // SparseBooleanArray.get returns false both for a missing key and for a stored false;
            // the delete drops a stored false, so only checked positions remain.
            if(check.get(position) == false){
                holder.checkBox.setChecked(false);
                check.delete(position);
            }
            else
                holder.checkBox.setChecked(true);
        }
    }

    /**
     * 一括チェック状態を設定する。
     *
     * @param checkAll  一括チェック処理を行う場合はtrue
     */
    public void setCheckAll(boolean checkAll){
        // This is read only in getView. While it is true, rows without a thumbnail id stay blank
        // and send no generation request.
        this.checkAll = checkAll;
    }

    /**
     * 一括チェック状態を取得する。
     *
     * @return 一括チェックを行う設定ではtrue
     */
    public boolean isCheckAll(){
        return this.checkAll;
    }

    /**
     * フリック操作中状態を設定する。
     *
     * @param flinging  フリック操作中の場合はtrue
     */
    public void setFlinging(boolean flinging){
        // Like checkAll, this only stops generation requests for thumbnail id 0; stored thumbnails
        // are still queried.
        this.flinging = flinging;
    }

    /**
     * フリック操作中状態を取得する。
     *
     * @return フリック操作中ではtrue
     */
    public boolean isFlinging(){
        return this.flinging;
    }

    /**
     * このAdapterのViewTypeを返す。
     * ヘッダエントリ又は項目行で行の表示レイアウトが異なるため、利用される。
     * @override
     */
    @Override
    public int getItemViewType(int position) {
        // Every entry must be a ListItemBase or the cast fails. The ordinal it returns must stay
        // below getViewTypeCount for view recycling to work.
        return ((ListItemBase)getItem(position)).getViewType();
    }

    /**
     * リストの各行に表示するViewを返す。
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        //新着ヘッダの場合
        if(type == ListItemType.ITEM_VIEW_TYPE_NEW_HEADER.ordinal()){
            // A view is inflated only when convertView is null. The framework recycles views per
            // view type, so a recycled view already holds the holder class this branch expects.
            if(convertView == null){
                NewHeaderHolder holder=new NewHeaderHolder();
                convertView = inflater.inflate(R.layout.new_header_list_adapter, parent, false);
                holder.checkBox =((CheckBox)convertView.findViewById(R.id.new_header_list_check));
                holder.label=(TextView)convertView.findViewById(R.id.new_header_list_count);

                setThumbnailSize(convertView);
                convertView.setTag(holder);
            }
            final NewHeaderHolder holder = (NewHeaderHolder) convertView.getTag();
            // The count passed to the constructor is formatted into PassNow_Count, and nothing in
            // this class changes it later.
            holder.label.setText( getContext().getString(R.string.PassNow_Count, newHeaderCount));
            convertView.setEnabled(true);

            // Headers join GridView checking by the same position index as thumbnail rows.
            updateCheckState(holder,position,parent);
        //その他ヘッダの場合
        }else if(type == ListItemType.ITEM_VIEW_TYPE_OTHER_HEADER.ordinal()){
            if(convertView == null){
                OtherHeaderHolder holder=new OtherHeaderHolder();
                convertView = inflater.inflate(R.layout.other_header_list_adapter, parent, false);
                holder.checkBox =((CheckBox)convertView.findViewById(R.id.other_header_list_check));
                holder.label=(TextView)convertView.findViewById(R.id.other_header_list_count);

                setThumbnailSize(convertView);
                convertView.setTag(holder);
            }
            final OtherHeaderHolder holder = (OtherHeaderHolder) convertView.getTag();
            holder.label.setText(getContext().getString(R.string.PassNow_Count, otherHeaderCount));
            convertView.setEnabled(true);

            updateCheckState(holder,position,parent);
        //ダミーヘッダの場合
        }else if(type == ListItemType.ITEM_VIEW_TYPE_DUMMY_HEADER.ordinal()){
            if(convertView == null){
                DummyHolder holder=new DummyHolder();
                convertView = inflater.inflate(R.layout.dummy_header_list_adapter, parent, false);
                setThumbnailSize(convertView);
                convertView.setTag(holder);
            }
            final DummyHolder holder = (DummyHolder) convertView.getTag();
            // This cell is shown disabled and has no check box, so it is never passed to
            // updateCheckState.
            convertView.setEnabled(false);
        //通常観覧行の場合
        }else if(type== ListItemType.ITEM_VIEW_TYPE_THUMBNAIL.ordinal() ){
            if(convertView == null){
                ThumbnailHolder holder=new ThumbnailHolder();
                convertView = inflater.inflate(R.layout.contents_list_adapter, parent, false);
                holder.thumbnail=(ImageView)convertView.findViewById(R.id.thumbnail_list_image);
                holder.saveDataIcon=(ImageView)convertView.findViewById(R.id.thumbnail_save_data_icon);
                holder.checkBox=(CheckBox)convertView.findViewById(R.id.thumbnail_list_check);

                setThumbnailSize(convertView);
                convertView.setTag(holder);
            }
            final ThumbnailHolder holder = (ThumbnailHolder) convertView.getTag();

            // Entries of the thumbnail type are expected to be ContentItems.
            ContentItem ci = (ContentItem) getItem(position);
            String path = ci.getPath();

            // iconの設定
            holder.thumbnail.setBackgroundColor(Color.BLACK);
            // Id 0 means no stored thumbnail. The image is cleared so a recycled view does not
            // show another row's picture, and unless a check-all pass or a fling is running,
            // generation is requested by hash. connectionWorker must be non-null on this path.
            if (ci.getThumbnailId() == 0L) {
                holder.thumbnail.setImageDrawable(null);
                if(!checkAll && !flinging)
                    connectionWorker.startThumbnailRequest(position,ci.getHashCode());
            } else {
                String key = String.valueOf(ci.getThumbnailId());
                EntryQuery query = new EntryQuery(getContext().getContentResolver());
                // Each bind creates a new EntryQuery. The callback carries the holder and the
                // path, so the loaded blob goes to this row's ImageView through the adapter's
                // cache.
                query.queryById(key, new ThumbnailLoadCallback(this,ci, key, path, holder));
            }
            convertView.setEnabled(true);

            // 保存済み・未保存のアイコン切り替え
            if (ci.isDirty() == false) {
                holder.saveDataIcon.setVisibility(View.INVISIBLE);
                holder.checkBox.setVisibility(View.VISIBLE);
                ci.setChecked(true);

                updateCheckState(holder,position,parent);
            } else {
                holder.saveDataIcon.setVisibility(View.VISIBLE);
                holder.checkBox.setVisibility(View.INVISIBLE);
                ci.setChecked(false);
            }
        }

        return convertView;
    }

    /**
     * このAdapterで必要となるViewTypeの数を返す。
     *
     * @override
     */
    @Override
    public int getViewTypeCount() {
        // This must cover every ordinal that getItemViewType returns, and adding a ListItemType
        // constant grows it automatically.
        return ListItemType.values().length;
    }
}
