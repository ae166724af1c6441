/*
 * Lays out one storage volume as a horizontal row: a choice button on the left and, on the right,
 * an info view showing the volume's label and sizes. The choice button compares the volume's path
 * with the root path held by Wellenia. Clicking it opens a confirmation dialog that either sets
 * this path as the root or clears the root back to the default. After a confirmed change, every
 * choice view in the static storageChoices list is cleared, so the selected mark moves across all
 * attached rows.
 */
package com.zalveno.qdguanghan.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.activity.Wellenia;

import app.lib.core.storage.volume.StorageInfo;
import app.dialog.CustomDialog;

import java.util.ArrayList;
import java.util.List;

public class StorageInfoView extends LinearLayout
{
	public class StorageInfoActionView extends ActionBarView.ActionItemView
	{
		private StorageInfo info;

		@SuppressLint("NewApi")
        public StorageInfoActionView(Context context)
		{
			super(context);
			try
            {
                // Removing the background is wrapped in a try block; any failure is logged and
                // construction continues.
                super.setBackgroundDrawable(null);
            }
			catch (Exception e)
			{
			    Log.e("StorageInfoAcitonView", e.getMessage(), e);
			}
		}

		public StorageInfo getInfo()
		{
			return info;
		}

		public void setInfo(StorageInfo info)
		{
			this.info = info;
		}

	}

	public class StorageChoiceView extends StorageInfoActionView
	{
		/**
		 * Mirrors the label shown on the button and changes only through setHaveSelected.
		 */
		private boolean selected;
		private CustomDialog dialog;

		public StorageChoiceView(Context context)
		{
			super(context);
			setBackgroundResource(R.drawable.package_list_selector);
			getTextView().setWidth(getResources().getDimensionPixelSize(R.dimen.d_130dp));
			getTextView().setGravity(Gravity.CENTER);
		}

		public void updateSelectionText()
		{
			if(selected)
			{
				getTextView().setText("已选择");
			}
			else
			{
				getTextView().setText("选择");
			}
		}
		
		public void setHaveSelected(boolean selected)
		{
			this.selected = selected;
			updateSelectionText();
		}

		@Override
		public void setInfo(final StorageInfo info)
		{
			super.setInfo(info);
			final String rootPath = info.path;
			// A null or empty path leaves the button without a selection state and without a click
			// listener.
			if (rootPath != null && !"".equals(rootPath))
			{
				String currentPath = Wellenia.getInstance().getRootPath();
				// A null current root path counts as not selected. Otherwise the paths are
				// compared ignoring case.
				setHaveSelected(currentPath != null && currentPath.equalsIgnoreCase(info.path));
				setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						CustomDialog.Builder builder = null;
						// The branch is chosen by the selection state at click time: not selected
						// offers to switch to this volume, and selected offers to revert to the
						// default.
						if (!selected)
						{
							builder = new CustomDialog.Builder(getContext());
							builder.setTitle("修改下载存储");
							builder.setMessage("将更改应用下载存储位置到：" + info.getLabel() + "（" + info.path + "）");
							builder.setPositiveButton(getResources().getString(
									R.string.ok), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									StorageChoiceView.this.dialog.dismiss();
									// The marks change only when setRootPath reports success:
									// every listed choice is cleared and then this one is marked,
									// so this view is the only one left marked among them.
									if (Wellenia.getInstance().setRootPath(info.path))
									{
										for (StorageChoiceView choice : storageChoices)
										{
											choice.setHaveSelected(false);
										}
										setHaveSelected(true);
									}
								}
							});
							builder.setNegativeButton(getResources().getString(
									R.string.cancel), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									StorageChoiceView.this.dialog.dismiss();
								}
							});
							// The dialog is stored in the field before it is shown, because both
							// button handlers dismiss it through that field.
							dialog = builder.create();
							dialog.show();
						}
						else
						{
							builder = new CustomDialog.Builder(getContext());
							builder.setTitle("修改下载存储");
							builder.setMessage("将取消已选择的下载存储：" + info.getLabel() + "（" + info.path + "），更改为默认存储。");
							builder.setPositiveButton(getResources().getString(
									R.string.ok), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									StorageChoiceView.this.dialog.dismiss();
									// After a successful clear no choice stays marked, since the
									// default storage has no row of its own here.
									if (Wellenia.getInstance().clearRootPath())
									{
										for (StorageChoiceView choice : storageChoices)
										{
											choice.setHaveSelected(false);
										}
									}
								}
							});
							builder.setNegativeButton(getResources().getString(
									R.string.cancel), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									StorageChoiceView.this.dialog.dismiss();
								}
							});
							dialog = builder.create();
							dialog.show();
						}
					}
				});
			}
		}

	}

	private StorageInfoActionView infoView;
	private StorageChoiceView choiceView;
	private Context context;
	/**
	 * This list is shared by every instance. Each constructed row adds its choice view, which is
	 * removed while the row is detached from a window and added back when it is attached again.
	 */
	public static List<StorageChoiceView> storageChoices = new ArrayList<StorageInfoView.StorageChoiceView>();

	public StorageInfoView(Context context)
	{
		super(context);
		this.context = context;
		init();
	}

	private void init()
	{
		int height = getResources().getDimensionPixelSize(R.dimen.d_140dp);
		setLayoutParams(new android.widget.AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, height));
		int paddingRight = getResources().getDimensionPixelSize(R.dimen.d_20dp);
		setPadding(0, 0, paddingRight, 0);
		setOrientation(HORIZONTAL);
		// The choice view is added first, and addView(choiceView, 0) places it at index 0 in any
		// case, so it sits to the left of the info view.
		addChoiceView();
		addInfoView();
	}

	private void addInfoView()
	{
		if (infoView != null)
		{
			removeView(infoView);
		}
		infoView = new StorageInfoActionView(context);
		if (infoView.getLayoutParams() == null)
		{
			// Width 0 with weight 1 makes the info view take all the width the choice view leaves.
			LayoutParams layoutParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
			layoutParams.weight = 1;
			infoView.setLayoutParams(layoutParams);
		}
		// Because the info view is not focusable, focus within the row reaches only the choice
		// view.
		infoView.setFocusable(false);
		addView(infoView);
	}

	private void addChoiceView()
	{
		if (choiceView != null)
		{
			removeView(choiceView);
		}
		choiceView = new StorageChoiceView(context);
		if (choiceView.getLayoutParams() == null)
		{
			LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			choiceView.setLayoutParams(layoutParams);
		}
		storageChoices.add(choiceView);
		addView(choiceView, 0);
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Construction has already added the view, so the contains check stops a duplicate on the
		// first attach and re-adds the view after a detach.
		if (!storageChoices.contains(choiceView))
		{
			storageChoices.add(choiceView);
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// Detached rows leave the shared list, so clicks in other rows no longer change their
		// marks.
		storageChoices.remove(choiceView);
		super.onDetachedFromWindow();
	}

	public void setStorageInfo(StorageInfo info)
	{
		// info must not be null. The sizes are concatenated exactly as StorageInfo returns them.
		infoView.setInfo(info);
		infoView.getTextView().setText(info.getLabel());
		infoView.getTextExView().setText("共：" + info.getTotalSize() + "（剩余：" + info.getAvailableSize() + "）");
		choiceView.setInfo(info);
	}
}
