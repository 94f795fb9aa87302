/*
 * Lets the user pick a year and month on two non-looping wheels and reports the choice through
 * EventBus when the finish control is tapped. Only the previous and the current year are offered.
 * onCreate fills the wheels, starts them on the current year and month, and keeps selectedYear and
 * selectedMonth in step with the wheels and the two title labels. The delete control blanks the
 * selection and hides the wheels, stashing the last real choice in savedYear and savedMonth. The
 * text control shows the wheels again and restores that stash when the selection is blank.
 */
package com.bs.flt.activity.ic;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bs.flt.R;
import com.bs.flt.base.BaseActivity;
import com.weigan.loopview.LoopView;
import com.weigan.loopview.OnItemSelectedListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class TimeSelectorActivity extends BaseActivity {

    @BindView(R.id.title_year)
    TextView titleYear;
    @BindView(R.id.title_month)
    TextView titleMonth;
    @BindView(R.id.id_year)
    LoopView idYear;
    @BindView(R.id.id_month)
    LoopView idMonth;
    @BindView(R.id.id_back)
    Button idBack;
    @BindView(R.id.id_finish)
    TextView idFinish;
    @BindView(R.id.title_bar)
    LinearLayout titleBar;
    @BindView(R.id.text)
    TextView text;
    @BindView(R.id.delete)
    ImageView delete;
    /**
     * Wheel items. The indexes the wheel listeners report map straight into these lists, so their
     * order must match what the wheels show.
     */
    private List<String> yearList;
    private List<String> monthList;
    /**
     * Current choice, in the same zero-padded text as the list entries; the delete branch blanks
     * it while the selection is cleared.
     */
    private String selectedYear;
    private String selectedMonth;
    /**
     * Last non-blank choice, kept so the text control can restore it; it stays null until delete
     * runs on a non-blank selection.
     */
    private String savedMonth;
    private String savedYear;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_selector);
        ButterKnife.bind(this);
        yearList = new ArrayList<>();
        monthList = new ArrayList<>();
        monthList.add("01");
        monthList.add("02");
        monthList.add("03");
        monthList.add("04");
        monthList.add("05");
        monthList.add("06");
        monthList.add("07");
        monthList.add("08");
        monthList.add("09");
        monthList.add("10");
        monthList.add("11");
        monthList.add("12");

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so adding 1 gives 1..12; for example, 2 becomes 3.
        int month = calendar.get(Calendar.MONTH) + 1;

        int lastYear = year - 1;

        selectedYear = String.valueOf(year);
        // Pad to two digits so the value equals an entry of monthList: 3 becomes 03, while 11
        // stays 11.
        if (month < 10) {
            selectedMonth = "0" + month;
        } else {
            selectedMonth = String.valueOf(month);
        }
        // Only two years are offered, the previous one first, so index 1 is the current year.
        yearList.add(lastYear + "");
        yearList.add(selectedYear + "");
        titleYear.setText("" + selectedYear);
        titleMonth.setText("" + selectedMonth);

        idYear.setItems(yearList);
        idYear.setInitPosition(1);
        idYear.setTextSize(16);
        idYear.setItemsVisibleCount(5);
        idYear.setNotLoop();


        idMonth.setItems(monthList);
        // monthList is in order, so month - 1 is the index of the current month: month 3 starts at
        // index 2, which is 03.
        idMonth.setInitPosition(month - 1);
        idMonth.setTextSize(16);
        idMonth.setItemsVisibleCount(5);
        idMonth.setNotLoop();


        // These listeners keep the selection fields and title labels in step with each wheel;
        // without them, finish would post the start-up values.
        idYear.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                selectedYear = yearList.get(index);
                titleYear.setText(selectedYear);
            }
        });

        idMonth.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                selectedMonth = monthList.get(index);
                titleMonth.setText(selectedMonth);
            }
        });
    }

    /**
     * All four controls route here; the binding class attaches the click listeners and drops rapid
     * repeat clicks.
     */
    @OnClick({R.id.id_back, R.id.id_finish, R.id.text,R.id.delete})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.id_back:
                finish();
                break;
            case R.id.id_finish:
                // The event carries the fields as they stand, so after delete it holds the blanked
                // year and month.
                EventBus.getDefault().post(new TimeSelectedEvent(true, selectedYear, selectedMonth));
                finish();
                break;
            case R.id.text:
                // restore the selection cleared by the delete button
                if ("".equals(selectedYear)) {
                    selectedYear = savedYear;
                    selectedMonth = savedMonth;
                }
                text.setText(" - ");
                titleYear.setText(selectedYear);
                titleMonth.setText(selectedMonth);
                idYear.setVisibility(View.VISIBLE);
                idMonth.setVisibility(View.VISIBLE);
                titleYear.setVisibility(View.VISIBLE);
                titleMonth.setVisibility(View.VISIBLE);
                break;
            case R.id.delete:
                // clear the selection, keeping it for a later restore
                if (!"".equals(selectedYear)) {
                    savedYear = selectedYear;
                    savedMonth = selectedMonth;
                }
                selectedYear = "";
                selectedMonth = "";
                titleYear.setText(selectedYear);
                titleMonth.setText(selectedMonth);
                text.setText("");
                // INVISIBLE rather than GONE keeps the space of the wheels and labels in the
                // layout.
                idYear.setVisibility(View.INVISIBLE);
                idMonth.setVisibility(View.INVISIBLE);
                titleYear.setVisibility(View.INVISIBLE);
                titleMonth.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Payload of the finish event; the only post in this activity sets confirmed to true.
     */
    public class TimeSelectedEvent {
        private Boolean confirmed;
        private String year;
        private String month;

        public TimeSelectedEvent(Boolean confirmed, String year, String month) {
            this.confirmed = confirmed;
            this.year = year;
            this.month = month;
        }

        public Boolean getConfirmed() {
            return confirmed;
        }

        public String getYear() {
            return year;
        }

        public String getMonth() {
            return month;
        }
    }
}
