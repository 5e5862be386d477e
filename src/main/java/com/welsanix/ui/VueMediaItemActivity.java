/*
 * Base for screens that show one media item inside VueMediaItemActivityGroup. It keeps a reference
 * to the group and hands navigation and sharing to it. parent is taken from the static group in
 * onCreate and read again before navigation if it is still null. The gesture detector is fetched
 * again on each resume. Share opens EmailEntryActivity for a result; a RESULT_SHARE_EMAILS reply
 * passes its email list to parent.shareMedia on a new thread. EmailBaseAdapter shows one editable
 * row per address and writes edits back into its list.
 */
package com.welsanix.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;

import com.welsanix.R;
import com.welsanix.application.WelsanixApplication;

import java.util.ArrayList;
import java.util.List;

public abstract class VueMediaItemActivity extends BaseActivity {

	protected ImageButton _shareButton;

	protected VueMediaItemActivityGroup parent;

	protected GestureDetector myGestureDetector;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (VueMediaItemActivityGroup.group != null) {
			parent = VueMediaItemActivityGroup.group;
		}
		WelsanixApplication.getInstance().trackGenericEvent(R.string.kEventViewedMedia);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The static group must be set on resume, because it is dereferenced without a check.
		myGestureDetector = VueMediaItemActivityGroup.group
				.getMyGestureDetector();
	}


	/**
	 * If parent was missed at creation, it is taken now from the group.
	 */
	public void showNextVueMediaItem() {
		if (parent == null) {
			if (VueMediaItemActivityGroup.group != null) {
				parent = VueMediaItemActivityGroup.group;
			}
		}
		parent.showNextVueMediaItem();
	}

	public void showPreviousVueMediaItem() {
		if (parent == null) {
			if (VueMediaItemActivityGroup.group != null) {
				parent = VueMediaItemActivityGroup.group;
			}
		}
		parent.showPreviousVueMediaItem();
	}

	/**
	 * Backed by a list of strings, one row per entry. Edits made in a row are written straight
	 * back into that list.
	 */
	class EmailBaseAdapter extends BaseAdapter implements ListAdapter {
		private List<String> emailList = new ArrayList<String>();

		public List<String> getEmailList() {
			return emailList;
		}

		public void setEmailList(List<String> emailList) {
			this.emailList = emailList;
		}

		public EmailBaseAdapter(Context context) {
		}

		public void addRow() {
			// Appends a placeholder entry, which getView then shows as that row's text.
			emailList.add("initial email");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String email = (String) getItem(position);
			View view = null;

			// For a position past the end of the list, getItem gives null and no view is built.
			if (email != null) {
				view = convertView;
				if (view == null) {
					view = getLayoutInflater().inflate(
							R.layout.email_entry_row, parent, false);

				}
				EditText emailEditText = (EditText) view
						.findViewById(R.id.email_edit_text);

				// A recycled row drops the watcher of its old position (kept in the tag) before
				// its text is set, so only this position's watcher writes to the list.
				if (emailEditText.getTag() != null)
					emailEditText.removeTextChangedListener((TextWatcher) emailEditText.getTag());
				emailEditText.setText(email);

				// The position is captured as final, so each watcher writes only to its own slot.
				final int editPosition = position;

				TextWatcher watcher = new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						// Replaces the entry at this position, so the list must still have that
						// index when the text changes.
						emailList.set(editPosition, s.toString());
					}
				};
				emailEditText.addTextChangedListener(watcher);
				// The watcher is stored in the tag so the next bind of this recycled row can
				// remove it.
				emailEditText.setTag(watcher);
			}

			return view;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			// A position past the end, or a null list, yields null.
			if (emailList != null && emailList.size() > position) {
				return emailList.get(position);
			}
			return null;
		}

		@Override
		public int getCount() {
			return emailList.size();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		// The share-emails result carries the list of emails. Sharing runs off the UI thread, and
		// data must not be null here.
		case RESULT_SHARE_EMAILS: {
			new Thread(new Runnable() {
				public void run() {
					// The extra key must match the one EmailEntryActivity puts on its result.
					ArrayList<String> emails = data
							.getStringArrayListExtra("com.welsanix.ui.emailList");
					parent.shareMedia(emails);
				}
			}).start();
		}
			break;
		}
	}

	public void onShareButtonClick() {
		Intent i = new Intent(this, EmailEntryActivity.class);
		startActivityForResult(i, RESULT_DEFAULT);
	}
}
