package com.rentevio.smartclass.ext;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.rentevio.smartclass.BaseActivity;
import com.rentevio.smartclass.Config;
import com.rentevio.smartclass.controller.R;
import com.rentevio.smartclass.controller.basic.ClassEventHandler;
import com.rentevio.smartclass.controller.basic.Student;
import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.msg.MsgReview;

import java.util.ArrayList;
import java.util.List;

/**
 * Evaluate: the class roster to pick students from, and praise or criticism sent for them
 * (MsgReview through the classroom link).
 */
public class ReviewActivity extends BaseActivity {
    private ClassEventHandler classEventHandler;
    private final List<Student> students = new ArrayList<>();
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IRemoteControl rc = Config.getRemoteControl();
        classEventHandler = rc != null ? rc.findEventHandler(ClassEventHandler.class) : null;
        if (classEventHandler != null) {
            // The roster is copied once, so later changes to it never reach this screen. Without
            // the handler the list stays empty.
            students.addAll(classEventHandler.getStudents());
        }
        List<String> names = new ArrayList<>();
        for (Student student : students) {
            names.add(student.getName());
        }
        listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Names keep the order of students, so checked position i is students.get(i).
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        Button praise = new Button(this);
        praise.setText(R.string.controller__review_praise);
        praise.setOnClickListener(v -> review(MsgReview.CATEGORY_PRAISE));
        Button criticism = new Button(this);
        criticism.setText(R.string.controller__review_criticism);
        criticism.setOnClickListener(v -> review(MsgReview.CATEGORY_CRITICISM));
        LinearLayout buttons = new LinearLayout(this);
        buttons.addView(praise);
        buttons.addView(criticism);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 lets the list fill the space left over, keeping the buttons
        // visible below it.
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(buttons);
        setContentView(root);
    }

    private void review(int category) {
        List<String> ids = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        // Unchecked or never-touched positions read as false.
        for (int i = 0; i < students.size(); i++) {
            if (checked.get(i)) {
                ids.add(students.get(i).getId());
            }
        }
        // students is filled only when a handler exists, so a null handler always shows the
        // offline toast. A loaded roster with nothing picked asks the user to pick students.
        if (ids.isEmpty() || classEventHandler == null) {
            Toast.makeText(this, students.isEmpty() ? R.string.controller__toast_students_offline : R.string.controller__toast_pick_students, Toast.LENGTH_SHORT).show();
            return;
        }
        MsgReview msg = new MsgReview();
        msg.category = category;
        msg.optionIndex = 0;
        msg.optionTag = getString(category == MsgReview.CATEGORY_PRAISE ? R.string.controller__review_praise : R.string.controller__review_criticism);
        // Praise scores +1 and criticism -1, under one fixed option at index 0 tagged with the
        // button's label.
        msg.optionScore = category == MsgReview.CATEGORY_PRAISE ? 1 : -1;
        msg.studentIds = ids.toArray(new String[0]);
        classEventHandler.sendMsgCompat(msg);
        // The screen closes only after a message was sent. Either toast leaves it open.
        finish();
    }
}
