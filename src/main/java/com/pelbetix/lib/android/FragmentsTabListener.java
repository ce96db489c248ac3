package com.pelbetix.lib.android;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

/**
 * Supports Fragment tabs with an ActionBar.
 *
 * @param <T> Tab Fragment class
 */
public class FragmentsTabListener<T extends Fragment> implements ActionBar.TabListener {
	/**
	 * Indicates notification interest in fragment lifecycle events
	 */
	public static interface OnFragmentTabChangeListener {
		/**
		 * Indicates that the tab fragment was just created
		 * @param newFragment
		 */
		public <T extends Fragment> void onFragmentTabCreated(T newFragment);
		/**
		 * Indicates that the tab fragment was just attached
		 * @param fragment
		 */
		public <T extends Fragment> void onFragmentTabAttached(T fragment);
		/**
		 * Indicates that the tab fragment was just detached
		 * @param fragment
		 */
		public <T extends Fragment> void onFragmentTabDetached(T fragment);
		/**
		 * Indicates that the tab fragment was just selected
		 * @param fragment
		 */
		public <T extends Fragment> void onFragmentTabSelected(T fragment);
		/**
		 * Indicates that the tab fragment was just unselected
		 * @param fragment
		 */
		public <T extends Fragment> void onFragmentTabUnselected(T fragment);
		/**
		 * Indicates that the tab fragment was just reselected
		 * @param fragment
		 */
		public <T extends Fragment> void onFragmentTabReselected(T fragment);
	}
	
	/**
	 * Adapter with empty implementations of all callbacks, so subclasses override only what they need.
	 */
	public static abstract class DefaultOnFragmentTabChangeListener implements OnFragmentTabChangeListener {
		@Override
		public <T extends Fragment> void onFragmentTabCreated(T newFragment) {
		}
		@Override
		public <T extends Fragment> void onFragmentTabAttached(T fragment) {
		}
		@Override
		public <T extends Fragment> void onFragmentTabDetached(T fragment) {
		}
		@Override
		public <T extends Fragment> void onFragmentTabSelected(T fragment) {
		}
		@Override
		public <T extends Fragment> void onFragmentTabUnselected(T fragment) {
		}
		@Override
		public <T extends Fragment> void onFragmentTabReselected(T fragment) {
		}
	}
	
	/**
	 * Invokes callbacks for fragment lifecycle events.
	 */
	protected static interface FragmentChangeNotifier {
		public <T extends Fragment> void notifyFragmentTabCreated(T newFragment);
		public <T extends Fragment> void notifyFragmentTabAttached(T fragment);
		public <T extends Fragment> void notifyFragmentTabDetached(T fragment);
		public <T extends Fragment> void notifyFragmentTabSelected(T fragment);
		public <T extends Fragment> void notifyFragmentTabUnselected(T fragment);
		public <T extends Fragment> void notifyFragmentTabReselected(T fragment);
	}
	
	/**
	 * Actually notifies of fragment lifecycle events. Notifies only if a listener is registered.
	 */
	protected class EnabledFragmentChangeNotifier implements FragmentChangeNotifier {
		@Override
		public <T extends Fragment> void notifyFragmentTabCreated(T newFragment) {
			if (hasChangeListener()) {
				changeListener.onFragmentTabCreated(newFragment);
			}
		}
		@Override
		public <T extends Fragment> void notifyFragmentTabAttached(T fragment) {
			if (hasChangeListener()) {
				changeListener.onFragmentTabAttached(fragment);
			}
		}
		@Override
		public <T extends Fragment> void notifyFragmentTabDetached(T fragment) {
			if (hasChangeListener()) {
				changeListener.onFragmentTabDetached(fragment);
			}
		}
		@Override
		public <T extends Fragment> void notifyFragmentTabSelected(T fragment) {
			if (hasChangeListener()) {
				changeListener.onFragmentTabSelected(fragment);
			}
		}
		@Override
		public <T extends Fragment> void notifyFragmentTabUnselected(T fragment) {
			if (hasChangeListener()) {
				changeListener.onFragmentTabUnselected(fragment);
			}
		}
		@Override
		public <T extends Fragment> void notifyFragmentTabReselected(T fragment) {
			if (hasChangeListener()) {
				changeListener.onFragmentTabReselected(fragment);
			}
		}
		
		/**
		 * Kept even though this notifier is only built with a listener, so it does no harm if
		 * constructed otherwise.
		 */
		private boolean hasChangeListener() {
			return changeListener != null;
		}
	}

	/**
	 * Notifier that does nothing, used when no listener is registered.
	 */
	protected static class NullFragmentChangeNotifier implements FragmentChangeNotifier {
		@Override
		public <T extends Fragment> void notifyFragmentTabCreated(T newFragment) {
		}
		@Override
		public <T extends Fragment> void notifyFragmentTabAttached(T fragment) {
		}
		@Override
		public <T extends Fragment> void notifyFragmentTabDetached(T fragment) {
		}
		@Override
		public <T extends Fragment> void notifyFragmentTabSelected(T fragment) {
		}
		@Override
		public <T extends Fragment> void notifyFragmentTabUnselected(T fragment) {
		}
		@Override
		public <T extends Fragment> void notifyFragmentTabReselected(T fragment) {
		}
	}
	
	protected final Activity activity;
	
	/* Tab fragment */
	protected final String fragmentTag;
	protected final Class<T> fragmentClass;
	protected final Bundle args;
	protected T fragment = null;
	
	/* Fragment change listener */
	protected final OnFragmentTabChangeListener changeListener;
	protected final FragmentChangeNotifier changeNotifier;
	
	/**
	 * Takes no listener and no arguments, so a null notifier does nothing and the fragment is
	 * created without arguments.
	 */
	public FragmentsTabListener(Activity activity, String fragmentTag, Class<T> fragmentClass) {
		this(activity, fragmentTag, fragmentClass, null, null);
	}
	
	public FragmentsTabListener(Activity activity, String fragmentTag, Class<T> fragmentClass, OnFragmentTabChangeListener changeListener) {
		this(activity, fragmentTag, fragmentClass, changeListener, null);
	}
	
	public FragmentsTabListener(Activity activity, String fragmentTag, Class<T> fragmentClass, Bundle args) {
		this(activity, fragmentTag, fragmentClass, null, args);
	}
	
	/**
	 * A null listener selects the do-nothing notifier, so the tab callbacks never need their own
	 * null check.
	 */
	public FragmentsTabListener(Activity activity, String fragmentTag, Class<T> fragmentClass, OnFragmentTabChangeListener changeListener, Bundle args) {
		this.activity = activity;
		this.fragmentTag = fragmentTag;
		this.fragmentClass = fragmentClass;
		this.args = args;
		if (changeListener != null) {
			this.changeListener = changeListener;
			this.changeNotifier = new EnabledFragmentChangeNotifier();
		} else {
			this.changeListener = null;
			this.changeNotifier = new NullFragmentChangeNotifier();
		}
	}

	/**
	 * Create this particular tab fragment if it hasn't been created yet. Attach and select it.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// The first selection creates the fragment. Later selections reattach that same instance,
		// so its state lasts across tab switches.
		if (fragment == null) {
			// The cast is unchecked; it holds because the fragment is instantiated from
			// fragmentClass's own name.
			fragment = (T) Fragment.instantiate(activity, fragmentClass.getName(), args);
			
			// Placed in the activity's content view under fragmentTag, replacing whatever fragment
			// is shown there.
			ft.replace(android.R.id.content, fragment, fragmentTag);
			
			// Sent only once per listener, before the attached and selected callbacks that every
			// selection sends.
			changeNotifier.notifyFragmentTabCreated(fragment);
		} else {
			ft.attach(fragment);
		}
		
		changeNotifier.notifyFragmentTabAttached(fragment);
		changeNotifier.notifyFragmentTabSelected(fragment);
	}

	/**
	 * Detach this tab fragment (if it exists). Unselect it.
	 */
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Detaching rather than removing keeps the instance for the next onTabSelected.
		if (fragment != null) {
			ft.detach(fragment);
			
			changeNotifier.notifyFragmentTabDetached(fragment);
		}
		
		// Sent even when the tab was never selected, in which case the listener receives null.
		changeNotifier.notifyFragmentTabUnselected(fragment);
	}

	/**
	 * Notifies that this tab fragment was reselected.
	 */
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Receives null if the tab is reselected before a fragment was ever created.
		changeNotifier.notifyFragmentTabReselected(fragment);
	}

	protected FragmentChangeNotifier getChangeNotifier() {
		return changeNotifier;
	}
	
	public Class<T> getFragmentClass() {
		return fragmentClass;
	}

	public Bundle getArgs() {
		return args;
	}

	protected String getFragmentTag() {
		return fragmentTag;
	}
}
