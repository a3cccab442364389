/*
 * Runs a user-facing restore of in-app purchases through KioskKitController. An optional
 * confirmation dialog leads to restoreTransactions, which registers this object as the
 * controller's restore listener and opens a progress dialog that the listener callbacks below then
 * update. The single shared instance keeps the dialog context and RestoreListener from whichever
 * start method ran last, so a new start replaces the previous caller's listener. Declining,
 * cancelling, the already-running warning and OK on the finished progress dialog each end in
 * performRestoreFinished, which tells that listener.
 */
package com.ralvavan.dp.kioskwidgets.restore;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.View;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitRestoreTransactionsListener;
import com.ralvavan.dp.kioskwidgets.R;
import com.ralvavan.dp.kioskwidgets.utils.KioskProgressDialog;
import com.ralvavan.store.inapp.model.TransactionData;
import com.ralvavan.utils.DialogUtils;

import java.util.List;

/**
 * <code>RestoreManager</code>
 * Helper to manage the restore process to the market.
 */
public class RestoreManager implements KioskKitRestoreTransactionsListener {

	/**
	 * appContext is used for strings and resources for the life of the singleton. dialogContext
	 * comes from the last start call and is used only to build dialogs.
	 */
	private Context appContext, dialogContext;
	private KioskKitController kioskKitController;

	private String marketName;

	public static RestoreManager sInstance;

	private KioskProgressDialog progressDialog;
    private AlertDialog restoreDialog;
	
	private RestoreListener restoreListener;
	
	/**
	 * <code>RestoreListener</code>
	 * Callback for restore process.
	 */
	public static interface RestoreListener {
		public void onRestoreFinished();
	}
	
	/**
	 * Gets the singleton
	 */
	public static RestoreManager getInstance(Context context) {
		if (sInstance == null) {
			// Only the first caller's context is used, and only its application context is kept,
			// so later calls get the existing instance whatever context they pass.
			sInstance = new RestoreManager(context);
		}
		
		return sInstance;
	}

	/**
	 * Constructor.
	 */
	@SuppressWarnings("deprecation")
	private RestoreManager(Context context) {
		appContext = context.getApplicationContext();
		kioskKitController = KioskKitController.getInstance(appContext);
		
		// Google Play is the default market label, replaced by the Amazon label only when the
		// configured market type id matches.
		marketName = appContext.getString(R.string.afdpkw_market_googleplay);
		// "4" is the Amazon market's id
		if ("4".equals(ConnectionGlobals.MARKET_TYPE_ID)) {
			marketName = appContext.getString(R.string.afdpkw_market_amazon);
		}
	}

    /**
     * Starting the restore process
     */
    public void startRestore(final Context dialogContext, final RestoreListener restoreListener) {
        startRestore(dialogContext, null, restoreListener);
    }

    /**
     * Starting the restore process directly without lauching dialog to ask user if he is sure
     */
    public void startRestoreWithoutQuestion(final Context dialogContext, final RestoreListener restoreListener) {
        // Skips the question but still records the context and listener, because
        // showProgressDialog and the callbacks read them from these fields.
        this.dialogContext = dialogContext;
        this.restoreListener = restoreListener;
        restoreTransactions();
    }

	/**
	 * Starting the restore process.
	 */
	public void startRestore(final Context dialogContext, String customMessage, final RestoreListener restoreListener) {
		this.dialogContext = dialogContext;
		this.restoreListener = restoreListener;

		String title = appContext.getString(R.string.afdpkw_restore_dialog_title_transactions);
		// A null customMessage falls back to the stock question with the market name formatted
		// into it.
		String message = (customMessage == null)? appContext.getString(R.string.afdpkw_restore_are_u_sure, marketName) : customMessage;

        AlertDialog.Builder builder = new AlertDialog.Builder(this.dialogContext);
        builder.setCancelable(true);
        builder.setTitle(title);
        builder.setMessage(message);

        // Cancelling, including touching outside once setCanceledOnTouchOutside is set below, ends
        // the flow the same way the No button does.
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				performRestoreFinished();
			}
		};
        builder.setOnCancelListener(onCancelListener);
        builder.setNegativeButton(appContext.getString(com.ralvavan.dp.kioskwidgets.R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
                dialog.dismiss();
                performRestoreFinished();
            }
        });

        builder.setPositiveButton(appContext.getString(com.ralvavan.dp.kioskwidgets.R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
                dialog.dismiss();
                restoreTransactions();
            }
        });

        restoreDialog = builder.show();
        restoreDialog.setCanceledOnTouchOutside(true);
	}
	
	/**
	 * Performing the restore command from the correct controller
	 */
	private void restoreTransactions() {
		// The controller is asked first so a second start does not launch another restore. Instead
		// the user sees the already-started warning, which also ends this caller's flow.
		if (!isTransactionsRestoring()) {
			kioskKitController.restoreInAppTransactions(this);
			showProgressDialog();
		} else {
			String message = appContext.getResources().getString(R.string.afdpkw_restore_already_started);
			showWarningDialog(message);
		}
	}

	/**
	 * Returns true if a transactions restore is in progress
	 */
	public boolean isTransactionsRestoring() {
		return kioskKitController.isTransactionsRestoring();
	}
	
	/**
	 * Gets string value for the market name
	 */
	public String getMarketName() {
		return marketName;
	}

	/**
	 * Shows a dialog message during the restore process.
	 */
	public void showWarningDialog(String message) {
		String title = appContext.getResources().getString(R.string.afdpkw_dialog_title_warning);
		if (dialogContext != null) {
			DialogUtils.showSimpleDialog(dialogContext, android.R.drawable.ic_dialog_alert,title, message,null);
			// The listener is notified right after the warning is shown, not when it is dismissed.
			// With no dialogContext, neither happens.
			performRestoreFinished();
		}
	}
	
	/**
	 * Shows the restore progression.
	 */
	@SuppressLint("NewApi")
	private void showProgressDialog() {
		if (dialogContext != null) {
			progressDialog = new KioskProgressDialog(dialogContext);
			progressDialog.setTitle(R.string.afdpkw_restore_dialog_title_transactions);
			String message = appContext.getString(R.string.afdpkw_restore_market_communication_inprogress, marketName);
			progressDialog.setMessage(message);
			// Not cancellable, so OK is the only way to close it.
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				progressDialog.setProgressNumberFormat(null);
			progressDialog.setProgress(0);
			DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					performRestoreFinished();
					dialog.dismiss();
				}
			};
			progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", okButtonListener);
			progressDialog.show();
			// OK stays disabled until onAllTransactionsRestored enables it. The bar stays hidden
			// until onAllTransactionsRetrieved reports at least one transaction.
			progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
			progressDialog.setVisibilityToProgressBar(View.GONE);
		}
	}
	
	/*************************************************************
	 * KioskKitRestoreTransactionsListener
	 **************************************************************/

	@Override
	public void onAllTransactionsRetrieved(List<TransactionData> transactions, ConnectionError error) {
		// An empty list leaves the bar hidden. The error argument is not read here; the outcome is
		// handled in onAllTransactionsRestored.
		if (transactions.size() > 0) {
			progressDialog.setVisibilityToProgressBar(View.VISIBLE);
		}
	}

	@Override
	public void onTransactionRestoring(TransactionData transaction, int currentIndex, int transactionNumber) {		
		String message;
		String purchasedSingular = String.format(appContext.getString(R.string.afdpkw_restore_purchases_inprogress_singular), currentIndex + 1, transactionNumber);
		String purchasedPlural = String.format(appContext.getString(R.string.afdpkw_restore_purchases_inprogress_plurial), currentIndex + 1, transactionNumber);
		
		// Only the first item (currentIndex 0) uses the singular string. Both strings get the
		// 1-based position and the total.
		if (currentIndex == 0) {
			message = purchasedSingular;
		} else {
			message = purchasedPlural;
		}	
		
		progressDialog.setMessage(message);
		// Computed in float before truncation. For currentIndex 1 of 4 this gives 2 / 4 * 100 =
		// 50, whereas integer division would give 0 for every item before the last.
		progressDialog.setProgress((int) ((float) (currentIndex + 1) / (float) transactionNumber * 100));
	}

	@Override
	public void onAllTransactionsRestored(ConnectionError connectionError) {
		String message;
		// Success fills the bar. Nothing-to-restore empties and hides it. Any other error type
		// shows the message in the error colour with the bar hidden.
		if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {
			message = appContext.getString(R.string.afdpkw_restore_succeed);
			progressDialog.setProgress(100);
			progressDialog.setMessage(message);
		} else if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoTransactionsToRestore) {
			message = appContext.getString(R.string.afdpkw_restore_any_purchases_to_restore);
			progressDialog.setProgress(0);
			progressDialog.setMessage(message);
			progressDialog.setVisibilityToProgressBar(View.GONE);
		} else {
			String errorMessage = appContext.getString(R.string.afdpkw_restore_error) + "\n" + connectionError.getMessage();
			Spanned completeErrorMessage = buildErrorMessage(errorMessage);
			progressDialog.setProgress(100);
			progressDialog.setMessage(completeErrorMessage);
			progressDialog.setVisibilityToProgressBar(View.GONE);
		}
		// Every outcome enables OK, whose handler calls performRestoreFinished and then dismisses
		// the dialog.
		progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
	}

	private Spanned buildErrorMessage(String errorMessage) {
		// The mask drops the alpha byte so the colour formats as six hex digits, usable in a font
		// color attribute. For example, 0xFFCC0000 becomes #CC0000.
		return Html.fromHtml("<font color='"+ String.format("#%06X", 0xFFFFFF & appContext.getResources().getColor(R.color.afdpkw_message_error)) +"'>" + errorMessage + "</font>");
	}
	
	public void performRestoreFinished() {
		// No-op when the caller gave no listener.
		if (restoreListener != null) {
			restoreListener.onRestoreFinished();
		}
	}

}
