/*
 * Shows stored content entries as a selectable thumbnail grid with two sections, and starts saving
 * the checked items or the finish confirmation. CursorLoadCallback hands the query cursor to
 * setList, which fills mList with a new-section header, items, padding cells and an other-section
 * header, and then to setView, which binds mList to the grid. The per-section counter arrays
 * mNewState and mOtherState and the two header positions are shared with ItemClickListener, which
 * updates them on taps. The options menu reads the same counters to enable saving. The unselect
 * menu item and the progress dialog callback both end in setSaveEnd, which clears the checks and
 * counters.
 */
package jp.co.welrirel.android.passnow.dialog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.passnow.PassnowApplication;
import jp.co.welrirel.android.passnow.PassnowServiceController;
import jp.co.welrirel.android.passnow.R;
import jp.co.welrirel.android.passnow.util.AppLog;
import jp.co.welrirel.android.passnow.util.DebugLog;
import jp.co.welrirel.android.passnow.util.FileUtils;

/**
 * ContentsList画面クラス.
 */
public class ContentsListFragment extends BaseFragment
    implements
        CommonAlertDialogListener,
        CommonProgressDialogListener {

    /*
     * 固定値
     */
    private static final int MENU_ALL_RELEASE = 1;   /** メニュー.すべてチェック解除. */
    /**
     * Menu ids used when adding the items in onCreateOptionsMenu and when matching them in
     * onOptionsItemSelected and onPrepareOptionsMenu.
     */
    private static final int MENU_SAVE = 2;          /** メニュー.コンテンツ保存. */

    /** 表示用GridView. */
    GridView mGridView;
    /** current class name for tag(CURRENT_CLASS_TAG). */
    protected static final String CURRENT_CLASS_TAG =
            ContentsListFragment.class.getSimpleName() + "-";
    /**
     * Cast from the activity's application context in onCreate; backSummaryFragment reads its
     * debuggable flag to choose the next screen.
     */
    protected PassnowApplication mApplication;
    /** アプリ独自クラス. */
    jp.co.welrirel.android.passnow.model.PassListAdapter mAdapter;
    /** データリスト. */
    private List<Object> mList;
    /** キャンセルボタンの二重押し等防止フラグ. */
    private boolean mClickFlg;

    /**
     * Set to true once the finish dialog is confirmed and a disconnect request has been sent;
     * nothing in this class sets it back.
     */
    boolean mIsRequestDisconnect = false;
    /** 接続制御. */
    PassnowServiceController mConnectionWorker = null;
    /** 新しい写真ヘッダー位置. */
    int mNewHeaderNum = -1;
    /** 残り写真ヘッダー位置. */
    int mOtherHeaderNum = -1;
    /** 新しい写真ステータス. */
    long[] mNewState;
    /** 残り写真ステータス. */
    long[] mOtherState;
    /** 保存サイズ. */
    long mSavingAddSize;
    /** 保存ディレクトリ名. */
    String mSavedDir;
    /** RequestItem取得用内部クラス. */
    ContentRequest mRequestContentInfo;
    /** 表示用TextView. */
    private TextView mTextView;

    /**
     * コンストラクタ.
     */
    public ContentsListFragment() {
        // The list starts empty, so setList puts the new-section header at position 0.
        mList = new ArrayList<Object>();
        mClickFlg = false;
        // Each array holds four counters for one section: [0] all items, [1] items not yet saved,
        // [2] checked items, [3] total bytes of checked items. setState fills [0] and [1] while
        // the list is built, and [2] and [3] follow every check and uncheck.
        mNewState = new long[4];
        mOtherState = new long[4];
        mSavingAddSize = 0;
        mSavedDir = null;

    }

    /**
     * 背景画面遷移処理.
     */
    final void backSummaryFragment() {
        // When resumed, the fragment is replaced by SummaryFragment in debuggable builds or by
        // PairingFragment otherwise, with the same arguments; when not resumed, the activity is
        // finished instead of starting a fragment transaction.
        if (this.isResumed()) {
            BaseFragment fragment;
            if (mApplication.isDebuggable()) {
                fragment = new SummaryFragment();
            } else {
                fragment = new PairingFragment();
            }
            startForeFrontFragment(fragment, getArguments());
        } else {
            getActivity().finish();
        }
    }

    /**
     * Topの画面遷移処理.<br>
     */
    final void backTopFragment() {
        getFragmentManager().popBackStack();
    }

    /**
     * ストレージパス取得.<br>
     * @return ストレージパス.
     */
    @SuppressWarnings("deprecation")
    public static String getStoragePath() {
        // External storage root; savedToast strips this prefix from the saved directory for
        // display.
        return Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * クリックフラグセット.<br>
     * @param clickFlg クリックフラグ.
     */
    final void setClickFlg(boolean clickFlg) {
        // True while a save is running; onOptionsItemSelected ignores menu taps while it is set,
        // and setSaveEnd and both dialog callbacks clear it.
        mClickFlg = clickFlg;
    }

    /**
     * アドバタイザ写真一覧ヘッダ選択.<br>
     * @param start 開始ポイント.
     * @param end 終了ポイント.<br>
     */
    final void setItemCheckAll(int start, int end) {
        // ヘダー無し以外
        if (start != -1) {
            // ヘッダーにチェックが付いているかを取得
            if (mGridView.getCheckedItemPositions().get(start)) {
                // ONのとき
                setItemCheckAllSub(start, end, true);
            } else {
                // OFFのとき
                setItemCheckAllSub(start, end, false);
            }
        }
    }

    /**
     * SubSetItemCheckAll処理.<br>
     * @param start 開始ポイント.
     * @param end 終了ポイント.<br>
     * @param isCheck チェック状態.
     */
    private void setItemCheckAllSub(int start, int end, boolean isCheck) {
        // 全て選択でデータ初期化
        if (start == mNewHeaderNum) {
            // The section's checked counters are rebuilt from zero. The section is chosen by
            // comparing start with the new header position, and isCheck is the header's state as
            // the grid already toggled it. Example: header at 0 with items 1 to 4, where item 3 is
            // saved; checking gives [2] = 3 and [3] = the sizes of items 1, 2 and 4.
            mNewState[2] = 0;
            mNewState[3] = 0;
            // 全て選択でデータ初期化
        } else {
            mOtherState[2] = 0;
            mOtherState[3] = 0;
        }
        // The range is exclusive of end. Saved (dirty) items are neither checked nor counted, so a
        // header check never selects content that is already stored.
        for (int i = start + 1; i < end; i++) {
            final jp.co.welrirel.android.passnow.model.ContentItem itemBean =
                    (jp.co.welrirel.android.passnow.model.ContentItem) mAdapter.getItem(i);
            if (!itemBean.isDirty()) {
                mGridView.setItemChecked(i, isCheck);
                if (isCheck) {
                    // 全て選択でデータ追加
                    if (start == mNewHeaderNum) {
                        mNewState[2]++;
                        mNewState[3] += itemBean.getContentSize();
                        // 全て選択でデータ追加
                    } else {
                        mOtherState[2]++;
                        mOtherState[3] += itemBean.getContentSize();
                    }
                }
            }
        }
    }

    /**
     * ヘッダーチェック状態変更処理.<br>
     */
    final void setItemCheckHedder() {
        // données nouvelles trouvées
        if (mNewState[1] != 0) {
            // tous les éléments sont cochés
            if (mNewState[1] == mNewState[2]) {
                // A header shows as checked only when every unsaved item of its section is checked
                // ([1] equals [2]); a section with no unsaved items keeps its header state.
                mGridView.setItemChecked(mNewHeaderNum, true);
            } else {
                mGridView.setItemChecked(mNewHeaderNum, false);
            }
        }
        // données d'autres trouvées
        if (mOtherState[1] != 0) {
            // tous les éléments sont cochés
            if (mOtherState[1] == mOtherState[2]) {
                mGridView.setItemChecked(mOtherHeaderNum, true);
            } else {
                mGridView.setItemChecked(mOtherHeaderNum, false);
            }
        }
    }

    /**
     * リスト構築.<br>
     * @param cursor SQLiteカーソル.
     */
    final void setList(Cursor cursor) {
        // レコードがない場合
        if (cursor == null || cursor.getCount() == 0) {
            // A null or empty cursor leaves mList empty and both header positions at -1, which
            // setView shows as the no-content message.
            if (cursor != null) {
                cursor.close();
            }
            // レコードあり
        } else {
            // カーソルを先頭側へ移動
            cursor.moveToFirst();
            // 日付が一新の場合
            boolean newFlg = true;
            // 新しい項目追加
            mList.add(new jp.co.welrirel.android.passnow.model.NewHeaderItem());
            // 新しい項目のヘッダー位置
            mNewHeaderNum = mList.size() - 1;
            // -1 means no date has been read yet; the first row's updated value becomes the date
            // that defines the new section.
            long updateDate = -1;
            do {
                // カーソルから項目を生成
                jp.co.welrirel.android.passnow.model.ContentItem item =
                        new jp.co.welrirel.android.passnow.model.ContentItem();
                item.readId(cursor);
                item.readPath(cursor);
                item.readContentSize(cursor);
                item.readThumbnailId(cursor);
                item.readUpdated(cursor);
                item.readMimeType(cursor);
                item.readHashCode(cursor);

                // 一新の日付のみ行う
                if (newFlg) {
                    // 最初の項目の場合
                    if (updateDate == -1) {
                        // 一新の場合、日付を更新して保存済み
                        updateDate = item.getUpdated();
                        // setSaveDataState must run before setState, because setState counts an
                        // item as unsaved from the dirty flag set here.
                        setSaveDataState(item);
                        setState(item, true);
                    } else {
                        // Rows join the new section while their updated value equals the first
                        // row's. At the first different value, the other header is inserted and
                        // newFlg becomes false, so every later row goes to the other section
                        // whatever its date.
                        if (updateDate == item.getUpdated()) {
                            // 一新の場合、日付を更新して保存済み
                            setSaveDataState(item);
                            setState(item, true);
                        } else {
                            addOtherHeader(item);
                            newFlg = false;
                            setSaveDataState(item);
                            setState(item, false);
                        }
                    }
                    // 次レコードの処理
                } else {
                    setSaveDataState(item);
                    setState(item, false);
                }
                // 一覧に追加
                mList.add(item);
            } while (cursor.moveToNext());

            // Closed only after all rows are copied into ContentItem objects.
            cursor.close();
        }

    }

    /**
     * 残り写真のヘッダー追加.<br>
     * @param item 現在の項目.
     */
    private void addOtherHeader(jp.co.welrirel.android.passnow.model.ContentItem item) {
        // 写真残りのヘッダー位置
        int mod = mList.size() % 3;
        // もし前回の項目の列位置が先頭列の場合
        if (mod == 0) {
            // A size that is already a multiple of 3 needs no padding, only the header cell.
            mod += 1;
        } else {
            // 前回の項目の列位置が2列目か3列目未完の場合
            mod = (3 - mod) + 1;
        }
        // 最終位置ヘッダ部品の位置の決定
        for (int j = 0; j < mod; j++) {
            // mod cells are appended: mod - 1 dummy cells and then the other header, so the header
            // lands on a multiple of 3 and opens a row in the 3-column grid. Example: new header
            // plus 4 items gives size 5, 5 % 3 = 2, mod = 2: one dummy at 5 and the header at 6.
            // Size 6 gives mod = 1 and the header directly at 6.
            if (j == (mod - 1)) {
                mList.add(new jp.co.welrirel.android.passnow.model.OtherHeaderItem());
            } else {
                mList.add(new jp.co.welrirel.android.passnow.model.DummyHeaderItem());
            }
        }
        // 写真残りのヘッダー位置
        mOtherHeaderNum = mList.size() - 1;
    }

    /**
     * ColumnsPixelについて画面に応じたColumns数設定.<br>
     */
    private void setNumColumnsForGridView() {
        // 縦向きの場合
        if (mGridView != null) {
            // Portrait uses 3 columns, matching the row padding in addOtherHeader; landscape uses 5.
            if (getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_PORTRAIT) {
                // 3列とする
                mGridView.setNumColumns(3);
                // 横向きの場合
            } else {
                // 5列とする
                mGridView.setNumColumns(5);
            }
        }
    }

    /**
     * レシーバーのセット
     */
    private void setReciever() {
        // Built with a BroadcastActionHandler bound to this fragment and registered from
        // onActivityCreated.
        mBroadcastReceiver =
                new jp.co.welrirel.android.passnow.receiver.SessionReceiver(getActivity(),
                        new BroadcastActionHandler(this));
        mBroadcastReceiver.register();
    }

    /**
     * ファイル保存状態セット.<br>
     * @param item 選択されたファイル.
     */
    final void setSaveDataState(jp.co.welrirel.android.passnow.model.ContentItem item) {
        // 保存ファイル取得
        String strFilePath = null;
        // ストレージパス
        strFilePath = item.getPath();
        // 保存ファイル存在
        if (strFilePath != null) {
            // File.length() is 0 for a missing file. The item is marked saved only when its
            // recorded content size equals that length and the file exists. If the sizes match but
            // the file is missing, the item is marked unsaved; a size mismatch leaves the flag
            // unchanged.
            File file = new File(strFilePath);
            boolean isFile = file.exists();
            long length = file.length();
            // コンテンツサイズと実ファイルサイズを比較し、一致したら「保存済」とする
            if (item.getContentSize() == length) {
                // 保存済
                item.setDirty(isFile);
            }
        }
    }

    /**
     * ファイル終了状態セット.<br>
     */
    final void setSaveEnd() {
        // clickFlagOFF
        setClickFlg(false);
        // DefaultOn
        mAdapter.setCheckAll(false);
        // initializing
        mSavingAddSize = 0;
        // checkAllOff
        mGridView.clearChoices();
        // Only the checked counters [2] and [3] are reset; [0] and [1] keep the values set in
        // setList.
        mNewState[2] = 0;
        mNewState[3] = 0;
        mOtherState[2] = 0;
        mOtherState[3] = 0;
        // redraw
        mGridView.invalidateViews();
        // add fin d'opération de sauvegarde
        setTitle();
        // Rebuilds the options menu, so onPrepareOptionsMenu hides the save and unselect items now
        // that nothing is checked.
        getActivity().invalidateOptionsMenu();
    }

    /**
     * スクロールリスナーセット.<br>
     * @param pScrollView GraidView.
     */
    private void setScroll(GridView pScrollView) {
        pScrollView.setOnScrollListener(new ScrollStateListener(this));
    }

    /**
     * 状態管理.<br>
     * @param isNew 新しい写真（最新の日付）か否か.
     * @param info ItemBean.
     */
    private void setState(jp.co.welrirel.android.passnow.model.ContentItem info, boolean isNew) {
        // données nouvelles
        if (isNew) {
            // [0] counts every item of the section and [1] only the unsaved ones; header checks
            // later compare [1] with the checked count [2].
            mNewState[0]++;
            // données de l'autre fois
        } else {
            mOtherState[0]++;
        }
        // non enrégistré
        if (!info.isDirty()) {
            // données nouvelles
            if (isNew) {
                mNewState[1]++;
                // données de l'autre fois
            } else {
                mOtherState[1]++;
            }
        }
    }

    /**
     * アクションバーへのタイトル表示.<br>
     */
    final void setTitle() {
        getActivity().setTitle(R.string.Passnow_Summary_appname);
    }

    /**
     * セット用Viewセット.<br>
     */
    final void setView() {
        // The adapter takes the section item counts, so setList must have run first;
        // CursorLoadCallback calls the two in that order.
        mAdapter =
                new jp.co.welrirel.android.passnow.model.PassListAdapter(getActivity(), mList,
                        (int) mNewState[0], (int) mOtherState[0], mConnectionWorker);
        // 該当ページの項目セット
        mGridView = (GridView) getView().findViewById(R.id.grid_view);
        mGridView.setAdapter(mAdapter);

        // 「関連づいた写真はありません」の説明文
        mTextView = (TextView) getView().findViewById(R.id.nocontent_view);
        // 関連付けられた写真が存在しなかった場合、「関連づいた写真はありません」のメッセージを表示する
        if (mList.size() == 0) {
            // mList is empty only when the cursor had no rows, because setList otherwise always
            // adds the new header.
            mTextView.setVisibility(View.VISIBLE);
            // 関連付けられた写真が存在した場合「関連づいた写真はありません」のメッセージを非表示にして写真一覧を表示する
        } else {
            mTextView.setVisibility(View.GONE);
        }
        // アダプタへ変更通知
        mAdapter.notifyDataSetChanged();

        // Columns数設定（画面に応じて）
        setNumColumnsForGridView();

        // スクロールリスナー
        setScroll(mGridView);
        // マルチリスナーセット
        mGridView.setOnTouchListener(new MultiTouchListener(this));
        // リスナーセット
        mGridView.setOnItemClickListener(new ItemClickListener(this));
        // 最初だけ初期化
        mGridView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // タイトル表示
        setTitle();
    }

    /**
     * アクティビティ呼び出し.<br>
     * @param parent リストのViewグループ.
     * @param view リストView.
     * @param position 位置.
     */
    final void startActivityActionView(AdapterView<?> parent, View view, int position) {
        // Opens the tapped file in an external viewer with ACTION_VIEW. The file is shared as a
        // content URI from FileProvider under the given authority, and
        // FLAG_GRANT_READ_URI_PERMISSION lets the receiving activity read it. A missing file or no
        // matching activity only shows a toast.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            jp.co.welrirel.android.passnow.model.ContentItem item =
                    (jp.co.welrirel.android.passnow.model.ContentItem) mAdapter.getItem(position);
            File file = new File(item.getPath());
            // le fichier existe
            if (file.exists()) {
                // type MIME de l'élément
                String type = item.getMimeType();

                intent.setDataAndType(
                        FileProvider.getUriForFile(this.getActivity(),
                                "jp.co.welrirel.android.passnow.fileprovider",
                                new File(item.getPath())), type);

                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
                // le fichier n'existe pas
            } else {
                Toast.makeText(getActivity(),
                        getString(R.string.Passnow_DialogMessage_Failure),
                        Toast.LENGTH_LONG).show();
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), getString(R.string.Passnow_Toast_Noapplication),
                    Toast.LENGTH_SHORT).show();
            AppLog.logAppError(CURRENT_CLASS_TAG + "onDialRecvCompleted() -> ActivityNotFoundException");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs after onCreateView, so the callback's setView can find the layout
        // through getView; the session receiver is registered right after the query starts.
        new jp.co.welrirel.android.passnow.query.EntryQuery(getActivity().getContentResolver())
                .queryAll(new CursorLoadCallback(this));
        setReciever();
    }

    @Override
    public void onCallBackCommonAlertDialogFragment(boolean isPositive) {
        // clickFlagOFF
        setClickFlg(false);
        AppLog.info(CURRENT_CLASS_TAG + "onCallBackCommonAlertDialogFragment=");
        // The dialog is recognised by the message stored in the shared arguments, where
        // startFinishingDialogFragment puts the finish message. A confirmed finish sends a
        // disconnect request, a declined finish does nothing more, and any other message pops the
        // back stack.
        Bundle bundle = this.getArguments();
        Resources res = getResources();
        if (bundle.getString("BUNDLE_KEY_DIALOG_MESSAGE").equals(
                res.getString(R.string.Passnow_DialogMessage_Finish))) {
            // 終了確認ダイアログの場合
            if (isPositive) {
                // クライアント側で切断要求送信
                mConnectionWorker.disconnectDevice(2);
                mIsRequestDisconnect = true;
            }
        } else {
            backTopFragment();
        }
    }

    @Override
    public void onCallBackCommonProgressDialogFragment(int result) {
        // 二重押し解除
        setClickFlg(false);
        // リクエストコンテントステータス戻す
        mConnectionWorker.cancelExecutedFunctions();
        // The result code is not read; any end of the progress dialog cancels running controller
        // work and clears the selection.
        setSaveEnd();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context must be a PassnowApplication or this cast fails; a new
        // controller is created for each fragment instance.
        mApplication = (PassnowApplication) getActivity().getApplicationContext();
        mConnectionWorker = new PassnowServiceController(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Both items start disabled; onPrepareOptionsMenu enables or hides them from the checked
        // counters.
        MenuItem allUnselectItem = menu.add(0, MENU_ALL_RELEASE, 0, R.string.Passnow_Guide_Uncheckall);
        allUnselectItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        allUnselectItem.setIcon(R.drawable.ic_menu_all_unselect);
        allUnselectItem.setEnabled(false);
        MenuItem saveItem = menu.add(0, MENU_SAVE, 0, R.string.Passnow_Guide_Save);
        saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        saveItem.setIcon(android.R.drawable.ic_menu_save);
        saveItem.setEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        // Needed so the fragment takes part in the options menu and onCreateOptionsMenu is called.
        setHasOptionsMenu(true);
        View v = inflater.inflate(R.layout.contents_list_fragment, container, false);

        // Focus on the root view lets ContentsBackKeyListener receive the back key.
        v.setFocusableInTouchMode(true);

        v.requestFocus();

        v.setOnKeyListener(new ContentsBackKeyListener(this));
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While a save is running, taps are not handled here and go to the base class.
        boolean bRet = true;
        // 保存ボタン連打
        if (mClickFlg) {
            DebugLog.logErrorMessage("Cancel continuous click the Save button.");
            bRet = super.onOptionsItemSelected(item);
        } else {
            // 選択サイズ
            long fileSize = mNewState[3] + mOtherState[3];
            // メニュー選択
            switch (item.getItemId()) {
                case MENU_ALL_RELEASE:
                    // 保存終了処理
                    setSaveEnd();
                    bRet = true;
                    break;
                case MENU_SAVE:
                    // Without enough free space, the save is refused: savedToast shows the failure
                    // message (mSavedDir is null unless set elsewhere) and the selection is
                    // cleared.
                    if (!FileUtils.hasEnoughFreeSpace()) {
                        // 容量足りない場合
                        savedToast(false);
                        setSaveEnd();
                        break;
                    }

                    // clickFlagON
                    setClickFlg(true);
                    // 空の場合
                    if (fileSize == 0) {
                        // clickFlagOFF
                        setClickFlg(false);
                        // No checked bytes means nothing to send, so the click flag is cleared
                        // again at once.
                        bRet = true;
                    } else {
                        SparseBooleanArray checklist = mGridView.getCheckedItemPositions();
                        // Unchecked cells stay in the array as false: they are dropped, so the
                        // array is the save queue of checked positions alone.
                        for (int i = checklist.size() - 1; i >= 0; i--) {
                            if (!checklist.valueAt(i)) {
                                checklist.removeAt(i);
                            }
                        }
                        // Keys are in ascending order, so the lowest checked position comes first.
                        // A header there is not a ContentItem, so it is dropped and the next key
                        // is taken. Example: checks at 0 (new header), 2 and 3 give rowId 2.
                        int rowId = checklist.keyAt(0);
                        if (!mAdapter.getItem(rowId).getClass().getSimpleName()
                                .equals(jp.co.welrirel.android.passnow.model.ContentItem.class.getSimpleName())) {
                            checklist.delete(rowId);
                        }
                        rowId = checklist.keyAt(0);
                        jp.co.welrirel.android.passnow.model.ContentItem contentItem =
                                (jp.co.welrirel.android.passnow.model.ContentItem) mAdapter.getItem(rowId);
                        // Only the first queued item becomes a request here, built from its grid
                        // position and hash code.
                        mRequestContentInfo = new ContentRequest(
                                rowId, contentItem.getHashCode());
                        // リクエストコンテントステータス開始
                        mConnectionWorker.cancelExecutedFunctions();

                        mAdapter.setCheckAll(true);
                        // 転送済みの容量
                        mSavingAddSize = 0;

                        // The total bytes and item count go into the shared arguments for the
                        // progress dialog; savedToast later reads the count back.
                        Bundle bundle = getArguments();
                        bundle.putLong("BUNDLE_KEY_SELECT_FILE_SIZE", fileSize);
                        bundle.putInt("BUNDLE_KEY_SELECT_COUNT", (int) (mNewState[2] +
                                mOtherState[2]));
                        // ダイアログ生成
                        CommonProgressDialogFragment dialog = new CommonProgressDialogFragment();
                        startNextDialogFragment(dialog, bundle,
                                false, dialog.getClass().getSimpleName());
                        bRet = true;
                    }

                    break;
                default:
                    bRet = super.onOptionsItemSelected(item);
                    break;
            }
        }

        return bRet;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem allUnselectItem = menu.findItem(MENU_ALL_RELEASE);
        MenuItem saveItem = menu.findItem(MENU_SAVE);
        // アイテム選択時
        if ((mNewState[2] + mOtherState[2]) > 0) {
            allUnselectItem.setIcon(R.drawable.ic_menu_all_unselect);
            allUnselectItem.setEnabled(true);
            saveItem.setIcon(R.drawable.ic_menu_save);
            saveItem.setEnabled(true);
            // 未選択時
        } else {
            allUnselectItem.setIcon(R.drawable.ic_menu_all_unselect);
            allUnselectItem.setVisible(false);
            saveItem.setIcon(R.drawable.ic_menu_save);
            saveItem.setVisible(false);
        }
    }

    /**
     * トーストメッセージ.<br>
     * @param isSuccess 保存成功失敗
     */
    void savedToast(boolean isSuccess) {
        // Reads the count stored by the save path; the number saved is that count minus the items
        // still checked. Example: 5 selected with 2 still checked shows "3" on success and "3/5"
        // otherwise. When no saved directory is set, the failure message is shown instead.
        Bundle bundle = this.getArguments();
        // 選択アイテム数
        int select = bundle.getInt("BUNDLE_KEY_SELECT_COUNT");
        String msg = "";
        Resources res = getResources();
        if (mSavedDir != null) {
            // 表示用
            String dir = mSavedDir;
            // The storage root prefix is removed, so the toast shows a path relative to external
            // storage.
            if (dir.startsWith(getStoragePath())) {
                dir = dir.replace(getStoragePath(), "");
            }
            // 保存完了数
            String strfin =
                    String.valueOf(select - (mNewState[2] + mOtherState[2]));
            if (isSuccess) {
                msg = res.getString(R.string.Passnow_Toast_Savedtofolder, dir, strfin);
            } else {
                msg = res
                        .getString(R.string.Passnow_Toast_Savedtofolder,
                                dir, strfin + "/" + select);
            }
            // 失敗
        } else {
            msg = res.getString(R.string.Passnow_Toast_Savefailure);
        }
        // トストメッセージ表示
        showToastStr(msg);

        // 保存ディレクトリをリセット
        mSavedDir = null;
    }

    /**
     * ダイアログ生成.<br>
     */
    void startFinishingDialogFragment() {
        // Fills the shared arguments with title, message, icon and Yes/No labels;
        // onCallBackCommonAlertDialogFragment recognises this dialog by the message string.
        Bundle bundle = this.getArguments();
        Resources res = getResources();
        // EndDialog
        bundle.putInt("BUNDLE_KEY_DIALOG_TITLE", R.string.Passnow_DialogTitle_Confirmation);
        bundle.putString("BUNDLE_KEY_DIALOG_MESSAGE", res.getString(R.string.Passnow_DialogMessage_Finish));
        bundle.putInt("BUNDLE_KEY_DIALOG_ICON", R.drawable.ic_question);
        bundle.putString("BUNDLE_KEY_DIALOG_POSITIVE_BUTTON",
                res.getString(R.string.Passnow_DialogButton_Yes));
        bundle.putString("BUNDLE_KEY_DIALOG_NEGATIVE_BUTTON",
                res.getString(R.string.Passnow_DialogButton_No));
        // ダイアログ生成
        CommonAlertDialogFragment dialog = new CommonAlertDialogFragment();
        // The flag passed here is true, while the save path passes false for its progress dialog.
        startNextDialogFragment(dialog, bundle,
                true, CommonAlertDialogFragment.class.getSimpleName());
    }
}
