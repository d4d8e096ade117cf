package com.selneria.jetaudio.SFX;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.device.iap.model.Product;
import com.amazon.inapp.AmazonListener;
import com.selneria.jetaudio.Activity_Base;
import com.selneria.jetaudio.R;

import java.util.Map;

import unnamed.BillingHelper;
import unnamed.DeviceUtils;
import unnamed.FeatureFlags;
import unnamed.InventoryResult;
import unnamed.PurchaseStatus;
import unnamed.SkuInfo;

/**
 * Base class for sound effect setting windows that offer a purchasable plugin.
 */
public abstract class JpSfxSettingWnd_Base extends Activity_Base implements OnClickListener, AmazonListener {
	
	/** The status text. */
	protected TextView statusText;
	
	/** The buy button. */
	protected Button buyButton;

	/** The request code used for the purchase flow. */
	private final int requestCode = 1001019;
	
	/**
	 * Checks whether the plugin has been purchased.
	 * 
	 * @return true, if purchased
	 */
	abstract boolean updateButtonIcons();
	
	/**
	 * Gets the product id used for the purchase.
	 * 
	 * @return the product id
	 */
	abstract String updateNavigationBarColor();
	
	/**
	 * Gets the plugin title shown in the purchase dialogs.
	 * 
	 * @return the plugin title
	 */
	abstract String showAccentColorDialog();
	
	/**
	 * Gets the text of the buy button once the plugin is purchased.
	 * 
	 * @return the button text
	 */
	abstract String showThemeDialog();
	
	/**
	 * Gets the market url opened when the plugin is already purchased.
	 * 
	 * @return the market url
	 */
	abstract String showTextSizeDialog();
	
	/**
	 * Sets up the buy button and the purchase status for the current store.
	 */
	protected void showLayoutStyleDialog() {
		// The layout must contain prefs_buy_plugin. statusText is optional, so every later use of
		// it is null-checked.
		buyButton = (Button) findViewById(R.id.prefs_buy_plugin);
		buyButton.setOnClickListener(this);
		statusText = (TextView) findViewById(R.id.prefs_purchase_status);
		if (null != statusText) {
			statusText.setVisibility(View.GONE);
		}
		// Only Google Play and Amazon builds get billing setup. Any other store leaves the button
		// as the layout defines it.
		if (FeatureFlags.isGooglePlay()) {
			// google play
			if (updateButtonIcons() || !DeviceUtils.billingAvailable) {
				if (!DeviceUtils.billingAvailable) {
					showBackgroundColorDialog();
				} else {
					showBackgroundFlagDialog();
				}
				return;
			}

			showProgress(true);
			showPurchaseButton(true);

			initBilling(this);

			// These casts need this activity to implement the billing interfaces at runtime. A
			// subclass that doesn't fails here with ClassCastException.
			registerPurchaseListener((BillingHelper.PurchaseListener) this);
			registerQueryListener((BillingHelper.QueryListener) this);

			// The button stays disabled until showAlbumArtMenu or showBackgroundFlagDialog enables
			// it again from a store callback.
			buyButton.setEnabled(false);
			// If the billing connection cannot start, this falls back to the unavailable state,
			// which also clears DeviceUtils.billingAvailable.
			if (!startPurchase((BillingHelper.PurchaseStarter) this)) {
				showBackgroundColorDialog();
			}
		} else if (FeatureFlags.isAmazonStore()) {
			// amazon appstore
			if (updateButtonIcons()|| !DeviceUtils.billingAvailable) {
				if (!DeviceUtils.billingAvailable) {
					showBackgroundColorDialog();
				} else {
					showBackgroundFlagDialog();
				}
				return;
			}

			showProgress(true);
			showPurchaseButton(true);

			buyButton.setEnabled(false);
			// Amazon registers no listeners here. A false queryAmazonInventory() is treated like a failed
			// billing start.
			if (!queryAmazonInventory()) {
				showBackgroundColorDialog();
			}
		}
	}

	/**
	 * Hides the buy button and shows that purchasing is unavailable.
	 */
	protected void showBackgroundColorDialog() {
		buyButton.setVisibility ( View.GONE );
		if ( null != statusText ) {
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(getResources().getString(
                    R.string.set_ui_back_color_enable));
		}
		// Clearing the shared flag sends every later setup down the early-return path in
		// showLayoutStyleDialog.
		DeviceUtils.billingAvailable = false;
	}

	/**
	 * Shows the purchased state.
	 */
	protected void showBackgroundFlagDialog() {
		// Enabling the button lets a click reach promptPurchase, which opens the
		// showTextSizeDialog url for a purchased plugin.
		buyButton.setEnabled(true);
		buyButton.setBackgroundResource(R.drawable.btn_selection);
		buyButton.setText(showThemeDialog());
		if ( null != statusText) statusText.setText("Plugin purchased");
	}
	
	/**
	 * Shows or hides the buy button.
	 */
	protected void showPurchaseButton(boolean show) {
		buyButton.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Shows the not purchased state.
	 */
	protected void showAlbumArtMenu() {
		buyButton.setEnabled(true);
		if ( null != statusText) statusText.setText("Please buy Plugin");
	}
	
	/* google play */

	/** {@inheritDoc} */
	@Override
	public void onProductUnavailable(SkuInfo skuInfo) {
		// Exceptions from the superclass are swallowed so the UI update below still runs.
		try {
			super.onProductUnavailable(skuInfo);
		} catch ( Exception e) {
			
		}
		if (skuInfo.isFailure ()) {
			if ( null != statusText) {
				statusText.setVisibility(View.VISIBLE);
				statusText.setText ( getResources ().getString (R.string.set_ui_back_color_enable));
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onInventoryResult(SkuInfo skuInfo, InventoryResult result) {
		try {
			super.onInventoryResult(skuInfo, result);
		} catch ( Exception e) {
			
		}
		// The state comes from updateButtonIcons(), not from the result argument.
		if (updateButtonIcons()) {
			showBackgroundFlagDialog();
		} else {
			showAlbumArtMenu();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onPurchaseStatus(SkuInfo skuInfo, PurchaseStatus status) {
		try {
			super.onPurchaseStatus(skuInfo, status);
		} catch ( Exception e) {
			
		}
		if (FeatureFlags.isDebugMode()) {
			String v = skuInfo.getMessage() + " : " + status;
			Toast t = Toast.makeText(this, v, Toast.LENGTH_LONG);
			t.show();
		}
		// On failure the button and status keep their current state.
		if (skuInfo.isFailure ()) {
			return;
		}
		showBackgroundFlagDialog();
	}


	/** {@inheritDoc} */
	@Override
	public void onAmazonPurchaseFinished(String itemName, boolean status, int code, boolean isSubscription) {
		try {
			super.onAmazonPurchaseFinished(itemName, status, code, isSubscription);
		} catch ( Exception e) {
			
		}
		// A nonzero code means the purchase failed, so buying is offered again. Code 0 with a null
		// itemName changes nothing. Subscriptions use the stored purchase state and one-time items
		// use status.
		if (code == 0) {
			if (itemName != null) {
				if (!isSubscription) {
					if (status) {
						showBackgroundFlagDialog();
					} else {
						showAlbumArtMenu();
					}
				} else {
					if (updateButtonIcons()) {
						showBackgroundFlagDialog();
					} else {
						showAlbumArtMenu();
					}
				}
			}
		} else {
			showAlbumArtMenu();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onAmazonQueryInventoryFinished(Map<String, Product> products, int code) {
		try {
			super.onAmazonQueryInventoryFinished(products, code);
		} catch ( Exception e) {
			
		}
		if (updateButtonIcons()) {
			showBackgroundFlagDialog();
		} else {
			showAlbumArtMenu();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onAmazonUserChanged(String user) {
		// The button stays disabled after a user change until the next inventory or purchase
		// callback enables it again.
		buyButton.setEnabled(false);
	}

	/**
	 * Prompt purchase.
	 * 
	 * @param allowBuy the allow buy
	 */
	protected void promptPurchase(boolean allowBuy) {
		// When the plugin is already purchased, no purchase flow runs. The market url opens only
		// if it is non-empty, otherwise the click does nothing.
		if (updateButtonIcons()) {
			if (!TextUtils.isEmpty(showTextSizeDialog())) {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(showTextSizeDialog()));
				startActivity(intent);
			}
			return;
		}
		// When confirmation is required, allowBuy false or an empty product id shows an
		// information dialog instead of buying.
		if (FeatureFlags.isPurchaseConfirmRequired(this)) {
			if (allowBuy && !TextUtils.isEmpty(updateNavigationBarColor())) {
				new AlertDialog.Builder(this)
						.setTitle(showAccentColorDialog())
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(getString(R.string.confirm_purch_txt))
						.setPositiveButton(getString(R.string.yes),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										if (FeatureFlags.isGooglePlay()) {
											// The purchase result for this flow is identified by
											// requestCode 1001019.
											launchPurchaseFlow(updateNavigationBarColor(), requestCode);
										} else if (FeatureFlags.isAmazonStore()) {
											launchAmazonPurchase(updateNavigationBarColor());
										}
									}
								})
						.setNegativeButton(getString(R.string.no),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// User clicked Cancel
								}
								}).show();
			} else {
				new AlertDialog.Builder(this)
						.setTitle(getString(R.string.plugin_purch_txt))
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(
								String.format(
										getString(R.string.plugin_no_purch_txt),
										showAccentColorDialog()))
						.setPositiveButton(getString(R.string.confirm_purch_btn),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
			}
		} else if (FeatureFlags.isGooglePlay()) {
			// Without confirmation the purchase starts directly, and an empty product id is passed
			// through unchanged.
			launchPurchaseFlow(updateNavigationBarColor(), requestCode);
		} else if (FeatureFlags.isAmazonStore()) {
			launchAmazonPurchase(updateNavigationBarColor());
		}
	}

	/* on Activity */

	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate ( savedInstanceState);
	}

	/** {@inheritDoc} */
	@Override
	protected void onStart() {
		super.onStart();
	}

	/** {@inheritDoc} */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
