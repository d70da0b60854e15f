/*
 * QuickView shows a dialog that lists a contact's phone numbers under a strip of call-route
 * buttons (sip, skype, cellular), and places a call through the selected route when a number is
 * tapped. A caller can first fill mNumbers through fillWithContactCursor or
 * fillWithNetworkContact, then call recent. recent inflates the layout, adds one button for each
 * enabled route, sizes the buttons, places the highlight rectangle and shows the dialog. mVoip
 * holds the selected route: onClick changes it and moves the highlight through trackScroll, and
 * onQuickListItemClick reads it to choose which LemonDataExchange call to make before cancelling
 * the dialog. If neither fill method has run, recent falls back to a single entry built from the
 * username.
 */
package com.lanvalio.ixound.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvalio.ixound.Configurator;
import com.lanvalio.ixound.R;
import com.lanvalio.ixound.lemon.CallManager;
import com.lanvalio.ixound.lemon.LemonDataExchange;
import com.lanvalio.ixound.lemon.NetworkContactManager;
import com.lanvalio.ixound.tools.NVXPhoneUtils;
import com.lanvalio.ixound.tools.NVXUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Route button clicks arrive through onClick on this instance, while list row taps arrive through
 * mOnQuickClickListener, so the two kinds of clicks never share a handler.
 */
public class QuickView implements View.OnClickListener {

    /**
     * Side length in dp shared by every route button and the highlight rectangle; recent converts
     * it to pixels once and stores the result in mDimension.
     */
    private final static int DIMENSION_DP = 52;
    private boolean mHasSip = false;
    private boolean mHasSkype = false;
    /**
     * Set by the constructor, but recent may clear it for the rest of this instance's life when
     * minimal cellular mode is on and the data link is connected.
     */
    private boolean mHasCellular = false;
    private Context mContext;
    private View mSelectedTabRectangle;
    private FrameLayout mSipView;
    private FrameLayout mSkypeView;
    private FrameLayout mCellularView;

    /**
     * Position of each route button in the strip, counted left to right in the order sip, skype,
     * cellular; recent resets the sip and skype indices to -1 before assigning them.
     */
    private int mSipIndex;
    private int mSkypeIndex;

    private int mCellularIndex;
    /**
     * Button size in pixels; it stays 0 until the first recent call computes it, and later calls
     * reuse that value.
     */
    private int mDimension;
    /**
     * Stays null until a fill method or recent creates it; the adapter reads this list directly,
     * so it must not change while the dialog is shown.
     */
    private List<PhoneNumber> mNumbers;
    /**
     * After recent it holds "sip", "skype" or "gsm", and onQuickListItemClick compares it against
     * those exact strings.
     */
    private String mVoip;
    private AlertDialog mQuickDialog;
    private String mDisplayName;
    private String mUsername;
    /**
     * Casts the parent to ListView, so this listener assumes it is only attached to the quick
     * list.
     */
    private final AdapterView.OnItemClickListener mOnQuickClickListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            onQuickListItemClick((ListView) parent, v, position, id);
        }

    };

    /**
     * The three flags decide which buttons recent adds; the context is cast to Activity when the
     * cellular button is built, so it must be an Activity whenever hasCellular can stay true.
     */
    public QuickView(Context context, boolean hasSip, boolean hasSkype, boolean hasCellular) {
        this.mHasSip = hasSip;
        this.mHasSkype = hasSkype;
        this.mHasCellular = hasCellular;
        this.mContext = context;
    }

    /**
     * Walks every row of a phone-data cursor and builds a display label for each number. mNumbers
     * is replaced only when the cursor has at least one row, so an empty cursor leaves any earlier
     * list in place.
     */
    public void fillWithContactCursor(Cursor cursor) {

        if (cursor.moveToFirst()) {
            int dataColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            int typeColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
            int labelColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL);
            String data;
            String label;
            int type;
            mNumbers = new ArrayList<PhoneNumber>();
            while (!cursor.isAfterLast()) {
                data = cursor.getString(dataColumn);
                type = cursor.getInt(typeColumn);
                // Custom types carry their own text in the LABEL column, so that column is read
                // only for them.
                if (type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
                    label = cursor.getString(labelColumn);
                } else {
                    // Non-custom types use the system's localized label
                    label =
                            mContext.getResources().getString(
                                    ContactsContract.CommonDataKinds.Phone
                                            .getTypeLabelResource(type));
                }
                PhoneNumber pn = new PhoneNumber(data, label);
                // A row is dropped only when its number matches an earlier one and its label is
                // also equal. For example, the same number stored once as Mobile and once as Work
                // yields two entries, while two Mobile rows yield one.
                boolean alreadyPresent = false;
                for (PhoneNumber p : mNumbers) {
                    // Skips numbers that only differ by formatting
                    if (NVXPhoneUtils.getDefault().match(p.number, pn.number) && NVXUtils.safeEquals(p.type, pn.type)) {
                        alreadyPresent = true;
                        break;
                    }
                }
                if (!alreadyPresent) {
                    mNumbers.add(pn);
                }
                cursor.moveToNext();
            }
        }
    }

    /**
     * Reads only the first cursor row, which holds up to four number and label column pairs; empty
     * numbers are skipped and the labels are localized through NetworkContactManager.
     */
    public void fillWithNetworkContact(Cursor cursor) {

        if (cursor.moveToFirst()) {

            int colNumber1 = cursor.getColumnIndex("phonenumber1");
            int colLabel1 = cursor.getColumnIndex("phonelabel1");
            int colNumber2 = cursor.getColumnIndex("phonenumber2");
            int colLabel2 = cursor.getColumnIndex("phonelabel2");
            int colNumber3 = cursor.getColumnIndex("phonenumber3");
            int colLabel3 = cursor.getColumnIndex("phonelabel3");
            int colNumber4 = cursor.getColumnIndex("phonenumber4");
            int colLabel4 = cursor.getColumnIndex("phonelabel4");

            String number1 = cursor.getString(colNumber1);
            String label1 = cursor.getString(colLabel1);
            String number2 = cursor.getString(colNumber2);
            String label2 = cursor.getString(colLabel2);
            String number3 = cursor.getString(colNumber3);
            String label3 = cursor.getString(colLabel3);
            String number4 = cursor.getString(colNumber4);
            String label4 = cursor.getString(colLabel4);

            mNumbers = new ArrayList<PhoneNumber>();
            // number1 is kept aside and appended after numbers 2 to 4, and only when it matches
            // none of them. For example, if number1 equals number3, the list holds numbers 2, 3
            // and 4, and number1 is not added again.
            PhoneNumber defaultPhone = null;
            if (!NVXUtils.stringEmpty(number1)) {
                defaultPhone = new PhoneNumber(number1, NetworkContactManager.localizedLabel(label1));
            }
            if (!NVXUtils.stringEmpty(number2)) {
                mNumbers.add(new PhoneNumber(number2, NetworkContactManager.localizedLabel(label2)));
            }
            if (!NVXUtils.stringEmpty(number3)) {
                mNumbers.add(new PhoneNumber(number3, NetworkContactManager.localizedLabel(label3)));
            }
            if (!NVXUtils.stringEmpty(number4)) {
                mNumbers.add(new PhoneNumber(number4, NetworkContactManager.localizedLabel(label4)));
            }
            // In case the default contact number is not part of the list
            if (defaultPhone != null) {
                boolean contained = false;
                for (PhoneNumber pn: mNumbers) {
                    if (NVXPhoneUtils.getDefault().match(defaultPhone.number, pn.number)) {
                        contained = true;
                    }
                }
                if (!contained) {
                    mNumbers.add(defaultPhone);
                }
            }
        }
    }

    /**
     * Builds and shows the dialog. username sets the bold row and is the fallback number, voip
     * asks for the initially selected route, and contactPhotoUri may be null to keep the layout's
     * default image.
     */
    public void recent(String username, String displayname, String voip, Uri contactPhotoUri) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        final View layout = inflater.inflate(R.layout.quick_contact_dialog, null);
        if (layout != null) {
            mDisplayName = displayname;
            mUsername = username;

            if (contactPhotoUri != null) {
                ImageView back = (ImageView) layout.findViewById(R.id.contact_photo);
                // Asks for the high-resolution photo; the stream is closed after decoding, and a
                // failure to close is ignored because the bitmap has already been read.
                InputStream inputStream =
                        ContactsContract.Contacts.openContactPhotoInputStream(mContext.getContentResolver(),
                        contactPhotoUri, true);
                Bitmap photo = BitmapFactory.decodeStream(inputStream);
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
                back.setImageBitmap(photo);
            }

            TextView displayName = (TextView) layout.findViewById(R.id.contact_displayname);
            displayName.setText(mDisplayName);

            ViewGroup trackStrip = (ViewGroup) layout.findViewById(R.id.track);

            mSelectedTabRectangle = layout.findViewById(R.id.selected_tab_rectangle);

            // idx advances once for each enabled route, so each stored index equals the button's
            // slot in the strip, which trackScroll turns into a pixel offset.
            int idx = 0;
            mSipIndex = -1;
            mSkypeIndex = -1;

            if (mHasSip) {
                mSipView = (FrameLayout) inflater.inflate(R.layout.quick_contact_track_button, null);
                if (mSipView != null) {
                    ImageView icon = (ImageView) mSipView.findViewById(R.id.icon);
                    icon.setImageResource(R.drawable.ic_track_ixound);
                    mSipView.setOnClickListener(this);
                    trackStrip.addView(mSipView);
                }
                mSipIndex = idx;
                idx ++;
            }
            if (mHasSkype) {
                mSkypeView =
                        (FrameLayout) inflater.inflate(R.layout.quick_contact_track_button, null);
                if (mSkypeView != null) {
                    ImageView icon = (ImageView) mSkypeView.findViewById(R.id.icon);
                    icon.setImageResource(R.drawable.ic_track_skype);
                    mSkypeView.setOnClickListener(this);
                    trackStrip.addView(mSkypeView);
                }
                mSkypeIndex = idx;
                idx ++;
            }
            // In minimal cellular mode with a live data connection the cellular button is hidden;
            // the cleared flag also affects the fallback route choice below and later recent
            // calls.
            if (Configurator.isMinimalCellular()
                    && LemonDataExchange.getDefault().isConnected()) {
                mHasCellular = false;
            }
            if (mHasCellular) {
                mCellularView =
                        (FrameLayout) inflater.inflate(R.layout.quick_contact_track_button, null);
                if (mCellularView != null) {
                    ImageView icon = (ImageView) mCellularView.findViewById(R.id.icon);
                    PackageManager pm = ((Activity) mContext).getPackageManager();
                    if (pm != null) {
                        icon.setImageDrawable(LemonDataExchange.getDefault().telephoneAppInfo.loadIcon(pm));
                    }
                    mCellularView.setOnClickListener(this);
                    trackStrip.addView(mCellularView);
                }
                mCellularIndex = idx;
            }

            // heightPixels divided by screenHeightDp gives pixels per dp. For example, 1920 px
            // over 640 dp gives 3, so the 52 dp button becomes 156 px; the multiplication is done
            // first to keep integer precision.
            if (mDimension == 0) {
                Configuration config = mContext.getResources().getConfiguration();
                DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
                mDimension = dm.heightPixels * DIMENSION_DP / config.screenHeightDp;
            }

            // The layout params exist only after addView into the strip, so this sizing must
            // follow the addView calls above; the cast assumes the strip is a LinearLayout.
            if (mHasSip && mSipView != null) {
                LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams) mSipView.getLayoutParams();
                if (lparams != null) {
                    lparams.height = mDimension;
                    lparams.width = mDimension;
                    mSipView.setLayoutParams(lparams);
                }
            }

            if (mHasSkype && mSkypeView != null) {
                LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams) mSkypeView.getLayoutParams();
                if (lparams != null) {
                    lparams.height = mDimension;
                    lparams.width = mDimension;
                    mSkypeView.setLayoutParams(lparams);
                }
            }

            if (mHasCellular && mCellularView != null) {
                LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams) mCellularView.getLayoutParams();
                if (lparams != null) {
                    lparams.height = mDimension;
                    lparams.width = mDimension;
                    mCellularView.setLayoutParams(lparams);
                }
            }

            this.mVoip = voip;

            // The requested route is kept only if its button is enabled. Otherwise slot 0 is
            // highlighted and mVoip becomes whichever route sits there. For example, voip "skype"
            // with Skype disabled and SIP enabled selects "sip"; with neither SIP nor Skype it
            // falls to "gsm".
            if (voip.equals("sip") && mHasSip) {
                trackScroll(mSipIndex);
            } else if (voip.equals("skype") && mHasSkype) {
                trackScroll(mSkypeIndex);
            } else if (voip.equals("gsm") && mHasCellular) {
                trackScroll(mCellularIndex);
            } else {
                trackScroll(0);
                if (mSipIndex == 0) {
                    this.mVoip = "sip";
                } else if (mSkypeIndex == 0) {
                    this.mVoip = "skype";
                } else {
                    this.mVoip = "gsm";
                }
            }

            // With no filled list, the username itself becomes the only dialable entry, with a
            // null label.
            if (mNumbers == null) {
                mNumbers = new ArrayList<PhoneNumber>();
                mNumbers.add(new PhoneNumber(username, null));
            }
            ListView quickList = (ListView) layout.findViewById(R.id.list);
            quickList.setItemsCanFocus(true);
            // The adapter reads mNumbers on every call instead of taking a copy, so its count and
            // rows always follow the list's current contents.
            BaseAdapter adapter = new BaseAdapter() {

                public View getView(int position, View convertView, ViewGroup parent) {

                    PhoneNumber entry = mNumbers.get(position);
                    LayoutInflater inflater = LayoutInflater.from(mContext);
                    View row;
                    if (convertView != null) {
                        row = convertView;
                    } else {
                        row = inflater.inflate(R.layout.quickcontact_list_row, null);
                    }

                    if (row != null) {
                        TextView textView1 = (TextView) row.findViewById(R.id.text1);
                        if (textView1 != null) {
                            // The row whose number matches the username is shown in bold to mark
                            // the number it was opened with.
                            if (mUsername != null) {
                                if (NVXPhoneUtils.getDefault().match(entry.number, mUsername)) {
                                    textView1.setTypeface(null, Typeface.BOLD);
                                } else {
                                    textView1.setTypeface(null, Typeface.NORMAL);
                                }
                            }
                            // Numbers that e164Unplussed accepts go through
                            // formatWithOptionalPrefix, and all others go through plain format.
                            if (!NVXPhoneUtils.getDefault().e164Unplussed(entry.number)) {
                                textView1.setText(NVXPhoneUtils.getDefault().format(entry.number));
                            } else {
                                textView1.setText(NVXPhoneUtils.getDefault()
                                        .formatWithOptionalPrefix(entry.number));
                            }
                            // The label view is set only when a label exists; the username
                            // fallback entry has none.
                            if (entry.type != null) {
                                TextView textView2 = (TextView) row.findViewById(R.id.text2);
                                textView2.setText(entry.type);
                            }
                        }
                    }
                    return row;
                }

                public Object getItem(int position) {

                    return mNumbers.get(position);
                }

                public long getItemId(int position) {

                    // Row ids are simply positions, and onQuickListItemClick reads the list by
                    // position rather than by id.
                    return position;
                }

                public int getCount() {

                    return mNumbers.size();
                }

            };

            quickList.setAdapter(adapter);
            quickList.setOnItemClickListener(mOnQuickClickListener);

            builder.setView(layout);
            mQuickDialog = builder.create();
            mQuickDialog.setCanceledOnTouchOutside(true);
            mQuickDialog.show();
        }
    }

    /**
     * Slides the highlight under a button by setting its left margin to one button width per slot.
     * For example, with index 2 and mDimension 156 the margin becomes 312 px. It needs
     * mSelectedTabRectangle and mDimension, which recent sets up.
     */
    private void trackScroll(int index) {

        RelativeLayout.LayoutParams slparams =
                (RelativeLayout.LayoutParams) mSelectedTabRectangle.getLayoutParams();
        if (slparams != null) {
            slparams.leftMargin = mDimension * index;
            slparams.width = mDimension;
            mSelectedTabRectangle.setLayoutParams(slparams);
        }
    }

    /**
     * Clicks from any other view leave mVoip and the highlight unchanged.
     */
    public void onClick(View v) {

        if (v == mSipView) {
            mVoip = "sip";
            trackScroll(mSipIndex);
        } else if (v == mSkypeView) {
            mVoip = "skype";
            trackScroll(mSkypeIndex);
        } else if (v == mCellularView) {
            mVoip = "gsm";
            trackScroll(mCellularIndex);
        }
    }

    /**
     * Dials the tapped number through the route stored in mVoip. During an active call, SIP and
     * Skype go through makeInCallAction with the flag pair (true, false) for SIP and (false, true)
     * for Skype; cellular always places a direct call. The dialog is cancelled afterwards in every
     * case, including when mVoip matches no route.
     */
    public void onQuickListItemClick(ListView l, View v, int position, long id) {

        final PhoneNumber entry = mNumbers.get(position);
        if (mVoip.equals("sip")) {
            if (CallManager.callActive()) {
                LemonDataExchange.getDefault().makeInCallAction(entry.number, mDisplayName, true, false,
                        LemonDataExchange.DialType.ADDRESS_BOOK);
            } else {
                LemonDataExchange.getDefault().makeSipCall(entry.number, mDisplayName,
                        LemonDataExchange.DialType.ADDRESS_BOOK);
            }
        } else if (mVoip.equals("skype")) {
            if (CallManager.callActive()) {
                LemonDataExchange.getDefault().makeInCallAction(entry.number, mDisplayName, false, true,
                        LemonDataExchange.DialType.ADDRESS_BOOK);
            } else {
                LemonDataExchange.getDefault().makeSkypeCall(entry.number, mDisplayName);
            }
        } else if (mVoip.equals("gsm")) {
            LemonDataExchange.getDefault().makeCellularCall(entry.number, LemonDataExchange.DialType.ADDRESS_BOOK);
        }
        mQuickDialog.cancel();
    }

    /**
     * Holds a number together with its display label; despite its name, type stores label text,
     * not a numeric phone type.
     */
    private class PhoneNumber {

        public PhoneNumber(String number, String type) {
            this.number = number;
            this.type = type;
        }

        public String number;

        public String type;

    }
}
