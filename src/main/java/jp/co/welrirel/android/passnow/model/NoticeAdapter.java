/*
 * Backs a list of notification filter rows, each with an icon, a title and a toggle. setItems
 * supplies the rows and setNoticeListener the receiver of changes. getView binds each
 * NotificationFilterItem and stores the item in the tags of the title and the toggle. onClick
 * reads the item's key back from the clicked toggle and reports the new state. The title is
 * enabled or dimmed to match the toggle, both when a row is bound and on each click.
 */
package jp.co.welrirel.android.passnow.model;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.List;

import jp.co.welrirel.android.passnow.resources.LayoutIds;
import jp.co.welrirel.android.passnow.resources.ViewIds;

/**
 * 通知セッティングのAdapter。
 *
 */
public class NoticeAdapter extends BaseAdapter implements View.OnClickListener{
    /** 表示対象アイテムの一覧 */
    private  List<NotificationFilterItem> items = null;

    /** フィルタセッティング操作リスナー */
    NoticeListener listener;

    /** item表示レイアウトインフレータ */
    private LayoutInflater inflater;

    /**
     * コンストラクタ。
     *
     * @param inflate Adapter内でItem表示に使用するInflater
     */
    public NoticeAdapter(LayoutInflater inflate){
        inflater = inflate;
    }

    /**
     * 表示対象とんアイテムをadapterに設定する。
     *
     * @param items  表示するアイテムのリスト
     */
    public void setItems(List<NotificationFilterItem> items){
        this.items = items;
    }

    /**
     * NoticeAdapter内での値の変更を受け取るリスナを設定する。
     *
     * @param listener  設定するリスナ
     */
    public void setNoticeListener(NoticeListener listener){
        this.listener = listener;
    }

    @Override
    public int getCount() {
        int ret = 0;
        // A null list counts as empty, so the list shows no rows until setItems is called.
        if (items == null){
            ret =0;
        } else {
            ret = items.size();
        }
        return ret;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes if it moves within the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 行に該当する領域が初めて表示されるときにInflaterでレイアウトから生成する
        if (convertView == null) {

            // The single-line, end-ellipsized title is set only when a view is first inflated,
            // because recycled views already carry that setting.
            convertView = inflater.inflate(LayoutIds.noticeItem, null);
            if (convertView.findViewById(android.R.id.text1) != null){
                ((TextView)convertView.findViewById(android.R.id.text1)).setSingleLine();
                ((TextView)convertView.findViewById(android.R.id.text1)).setEllipsize(TextUtils.TruncateAt.END);
            }
        }

        if (getItem(position) != null) {

            Bitmap icon = ((NotificationFilterItem)getItem(position)).getIcon();
            ImageView iv = (ImageView)convertView.findViewById(ViewIds.icon);
            iv.setImageBitmap(icon);

            // 行に該当する領域にタイトルを表示する
            TextView tv = ((TextView)convertView.findViewById(android.R.id.text1));
            tv.setTag(getItem(position));
            tv.setText(((NotificationFilterItem)getItem(position)).getTitle());

            //通知セッティング
            boolean alertStatus =((NotificationFilterItem) getItem(position)).isSelected();

            ToggleButton button = (ToggleButton) convertView.findViewById(ViewIds.toggle);
            // The adapter itself listens to every toggle; the tag set below, not the listener,
            // tells the rows apart.
            button.setOnClickListener(this);
            button.setChecked(alertStatus);
            button.setTag(getItem(position));

            // 通知セッティングに従ってEnableを切り替え
            tv.setEnabled(alertStatus);
        }

        return convertView;
    }

    public void onClick(View view) {
        if (view instanceof ToggleButton){
            // A ToggleButton flips its state before its click listener runs, so isChecked already
            // gives the new value.
            boolean status = ((ToggleButton)view).isChecked();
            NotificationFilterItem item = (NotificationFilterItem)view.getTag();
            String filter =item.getKey();
            // The listener is optional; without one, a click only changes the title's enabled
            // state.
            if(listener != null)
                listener.onChangeNotice(filter,status);

            //個々の設定に従ってEnableを切り替え
            LinearLayout llLayout = (LinearLayout)view.getParent();
            View tv= llLayout.findViewById(android.R.id.text1);
            tv.setEnabled(status);
        }
    }
}
