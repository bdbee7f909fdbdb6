/*
 * Builds a list screen from one module's "links" setting. onCreateView reads the module's block
 * settings through PandaConfiguration and shows each entry's "title" in a ListView. A tap opens
 * the "url" of the entry at the same position with an ACTION_VIEW intent. The titles list and the
 * JSONArray share indexes, which is what lets the tap handler look the address up by position.
 */
package com.pelretec.evp.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.PandaFragment;
import com.pelretec.panda.blockSettings.PandaBlockSettings;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

import net.triptale.base.R;

/**
 * The links of the module moduleId ("links" of its settings, objects with "title" and "url"); a
 * tap opens the link. As a welcome screen (argument isWelcomeScreen) a close button ends the
 * activity.
 */
public class LinksPageFragment extends PandaFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_links, container, false);

        PandaBlockSettings blockSettings = PandaConfiguration.getInstance(getActivity())
                .moduleConfiguration.blockSettingsForModuleId(moduleId);
        // A missing module or a missing "links" key leaves links null; the loop guard then yields
        // an empty list instead of failing.
        final JSONArray links = blockSettings != null ? blockSettings.settings.optJSONArray("links") : null;
        List<String> titles = new ArrayList<>();
        for (int i = 0; links != null && i < links.length(); i++) {
            titles.add(links.optJSONObject(i).optString("title"));
        }
        ListView listView = (ListView) view.findViewById(R.id.links_list);
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, titles));
        // links is final so the listener can capture it; when it is null there are no rows, so no
        // tap can reach this lookup.
        listView.setOnItemClickListener((parent, itemView, position, id) -> startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(links.optJSONObject(position).optString("url")))));

        // Without arguments, or with the flag false, the close button keeps the layout's own
        // visibility.
        if (getArguments() != null && getArguments().getBoolean("isWelcomeScreen")) {
            View close = view.findViewById(R.id.links_close_button);
            close.setVisibility(View.VISIBLE);
            close.setOnClickListener(v -> getActivity().finish());
        }
        return view;
    }
}
