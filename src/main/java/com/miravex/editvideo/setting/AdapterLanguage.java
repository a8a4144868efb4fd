/*
 * Adapter for a spinner or list that shows the language names in LanguageCommon's list order, so a
 * row position equals that list's index.
 */
package com.miravex.editvideo.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.miravex.editvideo.R;
import com.miravex.editvideo.module.language.Language;
import com.miravex.editvideo.module.language.LanguageCommon;

import java.util.ArrayList;

public class AdapterLanguage extends ArrayAdapter {

    /**
     * The parent ArrayAdapter holds no items, so getCount is overridden to show this list.
     */
    ArrayList<Language> languages = LanguageCommon.createALanguageList();
    private Context mContext;

    public AdapterLanguage(Context context) {
        super(context, 0);
        this.mContext = context;
    }

    /**
     * Inflates item_language fresh on every call, ignoring convertView, and sets the entry's name
     * into R.id.name for both closed and drop-down views.
     */
    private View getCustomView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.item_language, parent, false);
        Language language = languages.get(position);
        if (language != null) {
            String name = language.getName();
            TextView text = view.findViewById(R.id.name);
            text.setText(name);
        }
        return view;

    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public int getCount() {
        return languages.size();
    }
}
