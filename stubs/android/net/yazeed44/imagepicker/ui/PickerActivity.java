/*
 * Stand-in for the image picker library's picking screen (net.yazeed44.imagepicker), which can't
 * be had from the registries: a list of the image files in the device's pictures folder, ticked up
 * to the picker's limit, and a button that hands the ticked files to the PickListener. Back
 * cancels.
 */
package net.yazeed44.imagepicker.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import net.yazeed44.imagepicker.model.ImageEntry;
import net.yazeed44.imagepicker.util.Picker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PickerActivity extends Activity {

    private final List<File> images = new ArrayList<>();
    private Picker picker;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        picker = Picker.current();
        setTheme(picker.themeResId);
        super.onCreate(savedInstanceState);

        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        List<String> names = new ArrayList<>();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile() && file.getName().toLowerCase().matches(".*\\.(jpe?g|png|gif|bmp|webp)")) {
                    images.add(file);
                    names.add(file.getName());
                }
            }
        }

        listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listView.getCheckedItemCount() > picker.limit) {
                    listView.setItemChecked(position, false);
                    Toast.makeText(PickerActivity.this, "最多选择 " + picker.limit + " 张照片", Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button doneButton = new Button(this);
        doneButton.setText("完成");
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<ImageEntry> picked = new ArrayList<>();
                SparseBooleanArray checked = listView.getCheckedItemPositions();
                for (int i = 0; i < images.size(); i++) {
                    if (checked.get(i)) {
                        picked.add(new ImageEntry(images.get(i).getAbsolutePath()));
                    }
                }
                picker.pickListener.onPickedSuccessfully(picked);
                finish();
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(doneButton);
        setContentView(layout);
    }

    @Override
    public void onBackPressed() {
        picker.pickListener.onCancel();
        super.onBackPressed();
    }
}
