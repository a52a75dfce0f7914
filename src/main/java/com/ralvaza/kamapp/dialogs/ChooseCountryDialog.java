/*
 * A dialog lists every region that libphonenumber supports, sorted by region code. A search box
 * filters the list, and the tapped country goes to a listener. The constructor shows the dialog
 * itself, which runs onCreate synchronously, so the views and lists exist once construction
 * returns. The context must be an Activity because it is cast for setOwnerActivity. Choosing a
 * country does not close the dialog: the listener gets the dialog and decides. Closing fades
 * parentLayout out over 300 ms before the window goes away.
 */
package com.ralvaza.kamapp.dialogs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.registration.adapters.CountriesRecyclerViewAdapter;
import com.ralvaza.kamapp.utils.AnimationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ChooseCountryDialog extends Dialog
{
	private RecyclerView rvCountries;
	private RelativeLayout parentLayout;

	/**
	 * Rows currently shown. It is rebuilt from allCountryList on every search change and handed to
	 * the adapter.
	 */
	private List<Map<String, String>> currentCountryList = new ArrayList<>();
	/**
	 * Every supported region, built once in onCreate and never filtered.
	 */
	private List<Map<String, String>> allCountryList = new ArrayList<>();

	private OnChooseCountryListener listener;
	private Context context;

	public interface OnChooseCountryListener
	{
		/**
		 * countryCode is the dialing code as a decimal string, countryName is the localized region
		 * name, and countryLisoCode is the region code.
		 */
		public void onChoose(Dialog thisDialog, String countryCode, String countryName, String countryLisoCode);
	}

	public static ChooseCountryDialog startDialog(Context context, OnChooseCountryListener listener)
	{
		return new ChooseCountryDialog(context, listener);
	}

	public ChooseCountryDialog(Context context, OnChooseCountryListener listener)
	{
		super(context, R.style.Theme_Dialog_no_dim);
		// Throws ClassCastException if the context is not an Activity.
		this.setOwnerActivity((Activity)context);
		this.context = context;
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		this.listener = listener;
		// Dialog.show runs onCreate before returning, so parentLayout is set by the time the
		// overridden show starts its fade.
		show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_choose_country);

		final EditText etSearch = (EditText)findViewById(R.id.etSearchCountries);
		rvCountries = (RecyclerView)findViewById(R.id.rvCountries);
		parentLayout = (RelativeLayout)findViewById(R.id.parentLayout);
		rvCountries.setLayoutManager(new LinearLayoutManager(context));
		// The adapter starts empty and is filled once the country list is built below.
		rvCountries.setAdapter(new CountriesRecyclerViewAdapter(new ArrayList<Map<String, String>>(), context));

		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		List<String> countriesLisoCode = new ArrayList<>();
		countriesLisoCode.addAll(phoneUtil.getSupportedRegions());
		Collections.sort(countriesLisoCode);
		for (String lisoCode : countriesLisoCode)
		{
			Map<String, String> item = new HashMap<>();
			Locale obj = new Locale(Locale.getDefault().getDisplayLanguage(), lisoCode);
			item.put("name", lisoCode);
			// For example, region "ES" under an English default locale yields display_name "ES -
			// Spain", country_name "Spain" and country_code "34".
			item.put("display_name", lisoCode + " - " + obj.getDisplayCountry());
			item.put("country_name", obj.getDisplayCountry());
			item.put("country_code", String.valueOf(phoneUtil.getCountryCodeForRegion(lisoCode)));
			allCountryList.add(item);
		}

		// The shown list is a separate copy, so clearing it during a search leaves allCountryList
		// intact.
		currentCountryList.addAll(allCountryList);
		((CountriesRecyclerViewAdapter)(rvCountries.getAdapter())).setData(currentCountryList);


		((CountriesRecyclerViewAdapter)(rvCountries.getAdapter())).setListener(new CountriesRecyclerViewAdapter.OnItemClickedListener()
		{
			@Override
			public void onItemClicked(Map<String, String> item)
			{
				// No dismiss here, so the dialog stays open unless the listener closes the passed
				// dialog.
				if (listener != null)
					listener.onChoose(ChooseCountryDialog.this, item.get("country_code"), item.get("country_name"), item.get("name"));
			}
		});


		etSearch.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
			{

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
			{

			}

			@Override
			public void afterTextChanged(Editable editable)
			{
				String nameSearch = editable.toString();
				// The name match ignores case, while the dialing-code match is a plain substring
				// test. For example, "sp" matches "ES - Spain", and "1" keeps every region whose
				// code contains a 1, such as 1, 41 or 212.
				if (nameSearch.length() > 0)
				{
					currentCountryList.clear();
					for (Map<String, String> item : allCountryList)
					{
						if (item.get("display_name").toLowerCase().contains(nameSearch.toLowerCase())
							|| item.get("country_code").contains(nameSearch))
							currentCountryList.add(item);
					}
				}
				else
				{
					// Empty search text restores the full list.
					currentCountryList.clear();
					currentCountryList.addAll(allCountryList);
				}
				((CountriesRecyclerViewAdapter)(rvCountries.getAdapter())).setData(currentCountryList);
			}
		});

		parentLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				dismiss();
			}
		});

	}

	@Override
	public void dismiss()
	{
		// The real close runs only when the 300 ms fade ends, so the window stays up until then.
		AnimationUtils.fade(parentLayout, 1, 0, 300, new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				super.onAnimationEnd(animation);
				ChooseCountryDialog.super.dismiss();
			}
		});
	}

	@Override
	public void show()
	{
		super.show();
		AnimationUtils.fade(parentLayout, 0, 1, 300, null);
	}
}
