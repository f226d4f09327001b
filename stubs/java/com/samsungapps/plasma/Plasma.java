// Stand-in for Samsung Apps' Plasma in-app billing client. No store is reached: every purchase
// answers unpaid (STATUS_CODE_CANCEL) unless a test queued an answer with queueTestAnswer.
package com.samsungapps.plasma;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class Plasma {
    public static final int STATUS_CODE_SUCCESS = 0;
    public static final int STATUS_CODE_CANCEL = 100;
    public static final int STATUS_CODE_ITEMGROUPIDNOTFOUND = 9201;
    public static final int STATUS_CODE_ITEMIDNOTFOUND = 9207;

    private static final ArrayDeque<Integer> sTestAnswers = new ArrayDeque<Integer>();

    private final String mItemGroupId;
    private final Activity mActivity;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private PlasmaListener mListener;

    public Plasma(String itemGroupId, Activity activity) {
        mItemGroupId = itemGroupId;
        mActivity = activity;
    }

    public void setPlasmaListener(PlasmaListener listener) {
        mListener = listener;
    }

    /**
     * Posts onPurchaseItemInitialized (status 0 and a ticket), then onPurchaseItemFinished with the
     * next queued test answer, or STATUS_CODE_CANCEL and no information when none is queued.
     * A missing group id or item id fails at initialization (9201 / 9207, no ticket).
     */
    public boolean requestPurchaseItem(final int transactionId, final String itemId) {
        final PlasmaListener listener = mListener;
        if (listener == null) {
            return false;
        }
        if (mItemGroupId == null || mItemGroupId.length() == 0 || itemId == null || itemId.length() == 0) {
            final int status = (mItemGroupId == null || mItemGroupId.length() == 0)
                    ? STATUS_CODE_ITEMGROUPIDNOTFOUND : STATUS_CODE_ITEMIDNOTFOUND;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPurchaseItemInitialized(transactionId, status, null);
                }
            });
            return true;
        }
        final String purchaseId = UUID.randomUUID().toString();
        final PurchaseTicket ticket = new PurchaseTicket(itemId, purchaseId, "", "", "", "");
        final int finishStatus = nextAnswer();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseItemInitialized(transactionId, STATUS_CODE_SUCCESS, ticket);
            }
        });
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                PurchasedItemInformation info = null;
                if (finishStatus == STATUS_CODE_SUCCESS) {
                    String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
                    info = new PurchasedItemInformation(itemId, "payment-" + purchaseId, date);
                }
                listener.onPurchaseItemFinished(transactionId, finishStatus, info);
            }
        });
        return true;
    }

    private static int nextAnswer() {
        synchronized (sTestAnswers) {
            Integer answer = sTestAnswers.poll();
            return answer == null ? STATUS_CODE_CANCEL : answer.intValue();
        }
    }

    // ---- test hooks

    /**
     * The finish status for the next purchase request, one per request, in order:
     * STATUS_CODE_SUCCESS (0) makes it paid, with a PurchasedItemInformation.
     */
    public static void queueTestAnswer(int finishStatus) {
        synchronized (sTestAnswers) {
            sTestAnswers.add(Integer.valueOf(finishStatus));
        }
    }

    /** Drops queued answers: every purchase answers unpaid again. */
    public static void clearTestAnswers() {
        synchronized (sTestAnswers) {
            sTestAnswers.clear();
        }
    }
}
