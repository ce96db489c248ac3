/*
 * Stand-in for the Ingenico PCL service: on a phone it talks over Bluetooth to the Ingenico card
 * terminal, a device that is not here (the PCL library is not served). This one is a terminal that
 * approves every operation it is given, unless a run has set another answer with answerNext, and
 * reads the card a run has presented with presentCard.
 */
package com.ingenico.pclservice;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.nio.charset.StandardCharsets;

public class PclService extends Service {
    private static final String TAG = "PclService";
    private static String presentedCard = null;
    private static String nextAnswer = null;

    private final IBinder binder = new LocalBinder();
    private byte[] pendingReply = null;
    private boolean destroyed = false;

    /**
     * Presents a card to the terminal: the next "CMD=READMAGCARD" reads it, as a swipe would.
     * The reply is "PAN=<pan>|EXP=<expiry>", or "PAN=<pan>" when expiry is null. Neither may
     * contain "|" or "=".
     */
    public static synchronized void presentCard(String pan, String expiry) {
        presentedCard = expiry != null ? "PAN=" + pan + "|EXP=" + expiry : "PAN=" + pan;
    }

    /**
     * Makes the terminal answer the next operation with this C3 error instead of approving it, as
     * when the card holder cancels ("0001") or the bank declines; no user data goes back then.
     */
    public static synchronized void answerNext(String c3Error) {
        nextAnswer = c3Error;
    }

    private static synchronized String takeNextAnswer() {
        final String answer = nextAnswer;
        nextAnswer = null;
        return answer;
    }

    private static synchronized String takePresentedCard() {
        final String card = presentedCard;
        presentedCard = null;
        return card;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** The system destroys the service once its last client unbinds; its terminal link goes with it. */
    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    /**
     * Fails once the service is destroyed. Otherwise approves the operation: C3 error "0000", and
     * user data naming the operation, amount and currency, e.g. "C 12345 203". No data goes back
     * in outData.
     */
    public boolean doTransactionEx(TransactionIn transactionIn, TransactionOut transactionOut,
            int appNumber, byte[] inData, int inDataSize, byte[] outData, long[] outDataSize) {
        if (destroyed) {
            Log.w(TAG, "Transaction on a destroyed service");
            return false;
        }
        final String answer = takeNextAnswer();
        if (answer != null) {
            Log.i(TAG, "Transaction " + transactionIn.getOperation() + " answered " + answer);
            transactionOut.setC3Error(answer);
            outDataSize[0] = 0;
            return true;
        }
        Log.i(TAG, "Transaction " + transactionIn.getOperation() + " of " + transactionIn.getAmount()
                + " " + transactionIn.getCurrencyCode() + " approved");
        transactionOut.setC3Error("0000");
        transactionOut.setUserData(transactionIn.getOperation() + " " + transactionIn.getAmount() + " "
                + transactionIn.getCurrencyCode());
        outDataSize[0] = 0;
        return true;
    }

    /**
     * Takes a command for the terminal. "CMD=READMAGCARD|..." reads the presented card, or
     * answers "RES=KO" when none is presented; other commands are not understood.
     */
    public synchronized boolean sendMessage(byte[] message, int[] sentLength) {
        final String command = new String(message, StandardCharsets.US_ASCII);
        if (!command.startsWith("CMD=READMAGCARD")) {
            Log.w(TAG, "Unknown terminal command " + command);
            sentLength[0] = 0;
            return false;
        }
        final String card = takePresentedCard();
        pendingReply = (card != null ? card : "RES=KO").getBytes(StandardCharsets.US_ASCII);
        sentLength[0] = message.length;
        return true;
    }

    /**
     * Gives the terminal's reply to the last command once; false with length 0 when there is none.
     */
    public synchronized boolean receiveMessage(byte[] buffer, int[] receivedLength) {
        if (pendingReply == null) {
            receivedLength[0] = 0;
            return false;
        }
        final int length = Math.min(pendingReply.length, buffer.length);
        System.arraycopy(pendingReply, 0, buffer, 0, length);
        pendingReply = null;
        receivedLength[0] = length;
        return true;
    }

    public class LocalBinder extends Binder {
        public PclService getService() {
            return PclService.this;
        }
    }
}
