package com.ralvavan.dp.kioskwidgets.account;

import android.content.Context;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener;
import com.ralvavan.dp.kioskwidgets.R;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskController;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.dp.kioskwidgets.utils.TouchLocker;
import com.ralvavan.tasks.Task;
import com.ralvavan.tasks.TasksManagerProxy;
import com.ralvavan.utils.DialogUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class is an helper class to manage account. It's a KioskController so an
 * account layout can access it through the parent KioskCoordinatorLayout
 */
public class AccountController extends KioskController implements KioskKitConnectionListener, AccountActionListener {

	/**
	 * The list of listeners to listen filled forms
	 */
	protected CopyOnWriteArrayList<AccountControllerListener> _accountLayoutlistener = new CopyOnWriteArrayList<AccountControllerListener>();

	/**
	 * true if the mail must respect the format
	 */
	protected boolean _checkMailFormat;

	/**
	 * Entered email
	 */
	protected String _email;
	/**
	 * Entered password
	 */
	protected String _password;

	/**
	 * Default constructor
	 * 
	 * @param context
	 *            app context
	 */
	public AccountController(Context context) {
		super(context);
	}

	/**
	 * Registers this controller as the action listener of the given layout and subscribes it to
	 * connection events. The onResume and onPause overrides add and remove the same subscription,
	 * so it matches the visible lifecycle.
	 */
	public void initialize(AccountControllerListener accountControllerListener, KioskDialogListener kioskDialogListener) {
		addAccountControllerListener(accountControllerListener);
		setKioskDialogListener(kioskDialogListener);

		_kkController.addKioskKitConnectionListener(this);
	}

	/**
	 * Add the given listener to the list of listeners to listen account
	 * events
	 * 
	 * @param listener
	 *            The listener to add
	 */
	public void addAccountControllerListener(AccountControllerListener listener) {
		// A null listener is skipped for the back-link but can still enter the list below; the
		// perform methods tolerate this by skipping null entries.
		if (null != listener) {
			listener.addAccountActionListener(this);
		}
		// Duplicate registrations are ignored, so each listener gets one callback per event.
		if (!_accountLayoutlistener.contains(listener)) {
			_accountLayoutlistener.add(listener);
		}
	}

	/**
	 * Remove the given listener from the list of listeners to listen account
	 * events
	 * 
	 * @param listener
	 *            The listener to remove
	 */
	public void removeAccountControllerListener(AccountControllerListener listener) {
		if (null != listener) {
			// Clears the back-link by passing null, so a removed layout stops forwarding link or
			// unlink actions to this controller.
			listener.addAccountActionListener(null);
		}
		_accountLayoutlistener.remove(listener);
	}

	@Override
	public void onStart() {

	}

	@Override
	public void onStop() {

	}

	@Override
	public void onResume() {
		_kkController.addKioskKitConnectionListener(this);
	}

	@Override
	public void onPause() {
		_kkController.removeKioskKitConnectionListener(this);
	}

	/**
	 * Tries to link a device with the given account
	 * 
	 * @param email
	 *            The user email
	 * @param password
	 *            The user password
	 */
	public void linkDeviceWithUser(String email, String password) {
		linkDeviceWithUser(email, password, false);
	}

	/**
	 * Tries to link a device with the given account
	 * 
	 * @param email
	 *            The user email
	 * @param password
	 *            The user password
	 * @param isRegEx
	 */
	public void linkDeviceWithUser(String email, String password, boolean isRegEx) {
		// Blocks touch input until a connection callback or a dialog answer calls unlock. Every
		// failure path below unlocks too, so the screen stays usable.
		TouchLocker.getInstance().lock();
		// Credentials are stored because the follow-up callbacks (onAccountFounded,
		// onAccountCreated) link or create with these fields rather than with the arguments.
		_email = email;
		_password = password;
		_checkMailFormat = isRegEx;
		_kkController.linkDeviceWithUser(_email, _password);
	}

	/**
	 * Try to link a device to a registered email account, with given login and
	 * password, or if the given email isn't associated with a valid account,
	 * creates an account
	 * 
	 * @param email
	 * @param password
	 * @param regEx
	 */
	public void linkOrCreateAccount(String email, String password, boolean regEx) {
		TouchLocker.getInstance().lock();
		_email = email;
		_password = password;
		_checkMailFormat = regEx;

		// Only looks the account up; onAccountFounded then either links with the stored
		// credentials or asks to create the account.
		_kkController.lookUpUserAccount(_email);
	}

	/**
	 * Display a dialog to prompt user to confirm to unlink the device
	 */
	public void promptUnlink() {

		String uiInfoMessage = _context.getResources().getString(
				R.string.do_you_want_to_unlink_this_device_from_this_account__);
		String uiInfoTitle = _context.getResources().getString(R.string.account);

		performShowInfoDialog(android.R.drawable.ic_dialog_alert, uiInfoTitle, uiInfoMessage, new DialogUtils.SimpleQuestionListener() {
			@Override
			public void dialogResponse(boolean yes, Object data) {
				if (yes) {
					// Confirming leaves the touch lock in place; unlinkDeviceWithUser locks again
					// and onAccountUnlinked releases it.
					unlinkDeviceWithUser();
				} else {
					TouchLocker.getInstance().unlock();
					// Declining is reported to listeners as an unlink result carrying
					// UserCancelNoError, not NoError, so they can tell it apart from a real
					// unlink.
					performAccountUnlinked(ConnectionErrorFactory.getInstance(_context).getError(
							ConnectionError.ConnectionErrorType.UserCancelNoError));
				}
			}

			@Override
			public void dialogCancelled(Object object) {
				TouchLocker.getInstance().unlock();
				performAccountUnlinked(ConnectionErrorFactory.getInstance(_context).getError(
						ConnectionError.ConnectionErrorType.UserCancelNoError));
			}
		});

	}

	/**
	 * Unlink the device with the user account
	 */
	public void unlinkDeviceWithUser() {
		TouchLocker.getInstance().lock();

		// Pending tasks are cancelled before the unlink request so work started for the linked
		// account does not keep running.
		cancelPendingTasks();

		_kkController.unlinkDeviceWithUser();
	}

	/**
	 * Creates the account directly with no confirmation dialog and no touch lock; success is still
	 * followed by a link in onAccountCreated.
	 */
	public void createAccountWithNoPreviousDialog(String email, String password, boolean checkMailFormat) {
		_email = email;
		_password = password;
		_checkMailFormat = checkMailFormat;
		_kkController.createUserAccount(_email, _password, _checkMailFormat);
	}

	private void createAccountWithStoredCredentials() {
		createAccount(_email, _password);
	}

	/**
	 * Asks the user to confirm the creation of a new account; on confirmation
	 * the account is created with the stored login and password
	 * 
	 * @param email
	 *            The user email
	 * @param password
	 *            The user password
	 */
	public void createAccount(final String email, final String password) {

        performShowInfoDialog(android.R.drawable.ic_dialog_alert,
                _context.getResources().getString(R.string.new_account),
                _context.getResources().getString(R.string.this_account_doest_not_exists__do_you_want_to_create_it_and_link_this_device__),
                new DialogUtils.SimpleQuestionListener() {
            @Override
            public void dialogResponse(boolean yes, Object data) {
                if (yes) {
                    // Uses the stored fields, not the email and password parameters, so the values
                    // from the last link or lookup call are the ones sent.
                    _kkController.createUserAccount(_email, _password, _checkMailFormat);
                } else {
                    TouchLocker.getInstance().unlock();
                    // A refusal is delivered as a failed link with a null login and a
                    // UserCancelNoError error.
                    performAccountLinked(null, ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.UserCancelNoError));
                }
            }

            @Override
            public void dialogCancelled(Object object) {
                TouchLocker.getInstance().unlock();
                performAccountLinked(null, ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.UserCancelNoError));
            }
        });
	}

	/**
	 * Set if user data have to persist.
	 * 
	 * @param isUserDataPersistent
	 */
	public void setUserDataPersistent(boolean isUserDataPersistent) {
		_kkController.setIsUserDataPersistent(isUserDataPersistent);
	}

	@Override
	public void onAccountLinked(KioskKitController kitController, String newSessionLogin, ConnectionError error) {

		// The login is forwarded only on NoError; on any other error, listeners get null.
		if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
			performAccountLinked(newSessionLogin, error);
		} else {
			performAccountLinked(null, error);
		}
		TouchLocker.getInstance().unlock();
	}

	@Override
	public void onAccountUnlinked(KioskKitController kitController, ConnectionError error) {
		if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
			performAccountUnlinked(error);
			// Stored credentials are cleared only after a successful unlink; after a failed unlink
			// they stay for a retry.
			_password = null;
			_email = null;
			_checkMailFormat = false;
		} else {
			performAccountUnlinked(error);
		}
		TouchLocker.getInstance().unlock();
	}

	@Override
	public void onAccountCreated(KioskKitController kioskKitController, ConnectionError connectionError) {
		if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {
			// If the account creation is successful, try to link the device
			// with the user
			_kkController.linkDeviceWithUser(_email, _password);
		} else {
			TouchLocker.getInstance().unlock();
			performAccountLinked(null, connectionError);
		}
	}

	@Override
	public void onAccountFounded(KioskKitController kioskKitController, boolean isFounded) {
		if (isFounded) {
			_kkController.linkDeviceWithUser(_email, _password);
		} else {
			// An unknown account leads to the creation confirmation dialog, still under the touch
			// lock taken by linkOrCreateAccount.
			createAccountWithStoredCredentials();
		}
	}

	@Override
	public void onForgottenParswordRequestSent(KioskKitController kioskKitController, ConnectionError connectionError) {
		// Not used here
	}

	@Override
	public void onAdvantageNumberTested(KioskKitController kioskKitController, ConnectionError connectionError) {
		// Not used here
	}

	@Override
	public void onInformationsGot(KioskKitController kioskKitController, ConnectionError connectionError,
			Map<String, String> informationsMap) {
		// Not used here
	}

	public String getAccountName() {
		return _kkController.getLinkedLogin();
	}

	public String getAccountMetadatas() {
		return _kkController.getAccountMetadatas();
	}

	@Override
	public void onLinkAccount(String password, String email, boolean checkMailFormat) {
		linkDeviceWithUser(email, password, checkMailFormat);
	}

	@Override
	public void onUnlinkAccount() {
		promptUnlink();

	}

	protected void performAccountLinked(String newSessionLogin, ConnectionError error) {
		// CopyOnWriteArrayList iteration works on a snapshot, so listeners may add or remove
		// themselves during notification without a ConcurrentModificationException.
		Iterator<AccountControllerListener> accountIterator = _accountLayoutlistener.iterator();
		AccountControllerListener accountListener;
		while (accountIterator.hasNext()) {
			accountListener = accountIterator.next();
			if (null != accountListener) {
				accountListener.onAccountLinked(newSessionLogin, error);
			}
		}
	}

	protected void performAccountUnlinked(ConnectionError error) {
		Iterator<AccountControllerListener> accountIterator = _accountLayoutlistener.iterator();
		AccountControllerListener accountListener;
		while (accountIterator.hasNext()) {
			accountListener = accountIterator.next();
			if (null != accountListener) {
				accountListener.onAccountUnlinked(error);
			}
		}
	}

	protected void showInfoDialog(int iconId, String title, String message,
			DialogUtils.SimpleQuestionListener simpleQuestionListener) {

		DialogUtils.showSimpleQuestionDial(_context, iconId, title, message,
				_context.getString(R.string.yes), _context.getString(R.string.no), simpleQuestionListener);
	}

	/**
	 * Return true if an account is linked
	 * 
	 * @return true if an account is linked
	 */
	public boolean isAccountLinked() {
		return _kkController.isLinked();
	}
	
	/**
	 * @return true if the account is a tester account
	 */
	public boolean isTester () {
		return _kkController.isTester();
	}

	/**
	 * Each task is looked up by id again before it is cancelled. cancel(false) lets a task that
	 * has already started finish instead of being interrupted.
	 */
	private void cancelPendingTasks() {
		final TasksManagerProxy tasksManager = TasksManagerProxy.getInstance(this._context);

		Iterator tasks = tasksManager.getTasks();
		while (tasks.hasNext()) {
			tasksManager.find(((Task) tasks.next()).getId(), new TasksManagerProxy.SearchTaskRequestListener() {
				@Override
				public void onTaskRequestReturned(Task<?, ?, ?> task) {
					if (task != null) {
						task.cancel(false);
					}
				}
			});
		}
	}

}
