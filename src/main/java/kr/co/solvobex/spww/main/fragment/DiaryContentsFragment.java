/*
 * Shows one day's diary entry for a single recipient on a coloured card, and a button that opens
 * DiaryEditActivity. newInstance stores who and the date in the arguments, and onCreateView reads
 * them back, sets the empty-state look for that recipient, then calls getDiary. getDiary requests
 * the entry for the date as a yyyy-MM-dd string. If the fragment is still added when the reply
 * arrives, a successful body goes to setDiary and any failure becomes an error dialog. setDiary
 * fills in the ratio and the entry text, switches between the empty and filled states, and wires
 * the button with both recipients' texts.
 */
package kr.co.solvobex.spww.main.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kr.co.solvobex.spww.R;
import kr.co.solvobex.spww.common.activity.BaseActivity;
import kr.co.solvobex.spww.common.api.ApiException;
import kr.co.solvobex.spww.common.api.ApiManager;
import kr.co.solvobex.spww.common.api.response.DiaryResponse;
import kr.co.solvobex.spww.main.activity.DiaryEditActivity;
import kr.co.solvobex.spww.main.util.Constants;
import kr.co.solvobex.spww.main.util.DateUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DiaryContentsFragment extends BaseFragment {
    /**
     * Card background for the TO_ME page; every other who value gets BABY_BACKGROUND_COLOR.
     */
    private static int ME_BACKGROUND_COLOR = Color.parseColor("#c7f4e4");
    private static int BABY_BACKGROUND_COLOR = Color.parseColor("#ffe9af");

    private TextView emptyView;
    private TextView selfCareRatioText;
    private TextView diaryContentText;
    private TextView dateTextView;
    private TextView writeButton;

    /**
     * Recipient selector and day shown. Both are read from the arguments in onCreateView and later
     * used for the request and for the button's intent.
     */
    private int who;
    private Date date;

    /**
     * Values go into the argument Bundle so the fragment can be recreated with them; the Date is
     * stored as a Serializable.
     */
    public static DiaryContentsFragment newInstance(int who, Date date) {
        Bundle bundle = new Bundle();
        bundle.putInt("key_who", who);
        bundle.putSerializable("key_diary_date", date);

        DiaryContentsFragment fragment = new DiaryContentsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_diary_contents, container, false);
        who = getArguments().getInt("key_who");
        date = (Date) getArguments().getSerializable("key_diary_date");

        View backgroundView = view.findViewById(R.id.background);

        emptyView = view.findViewById(R.id.diary_empty_text);
        selfCareRatioText = view.findViewById(R.id.self_care_ratio_text);
        diaryContentText = view.findViewById(R.id.diary_content);
        writeButton = view.findViewById(R.id.write_button);
        dateTextView = view.findViewById(R.id.date_text);
        // Only TO_ME gets the me colour, text and drawable; any other value, TO_BABY included,
        // takes the else branch.
        if (who == Constants.TO_ME) {
            backgroundView.setBackgroundColor(ME_BACKGROUND_COLOR);
            emptyView.setText("아직 오늘의\n'나에게 으쌰으쌰를'\n작성하지 않았어요");
            emptyView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_diary_to_me_empty), null, null);
        } else {
            backgroundView.setBackgroundColor(BABY_BACKGROUND_COLOR);
            emptyView.setText("아직 오늘의\n'아가에게 으쌰으쌰를'\n작성하지 않았어요");
            emptyView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_diary_to_baby_empty), null, null);
        }
        // Starts in the empty state, so the card is complete while the request runs; setDiary
        // switches the state once a body arrives.
        emptyView.setVisibility(View.VISIBLE);
        diaryContentText.setVisibility(View.GONE);
        diaryContentText.setText("");
        writeButton.setText("작성하기");

        showLoadingDialog();
        getDiary(date);

        return view;
    }

    /**
     * The date is formatted as yyyy-MM-dd, so only the day part of the Date reaches the server and
     * the time of day is ignored.
     */
    public void getDiary(Date date) {
        showLoadingDialog();

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREAN);
        String dateStr = dateFormat.format(date);

        ApiManager.getDiaryService().getDiary(dateStr).enqueue(new Callback<DiaryResponse>() {
            @Override
            public void onResponse(Call<DiaryResponse> call, Response<DiaryResponse> response) {
                // The callback can arrive after the fragment has been removed, and touching views
                // or resources then would act on a detached fragment, so it returns early.
                if (isAdded() == false) {
                    return;
                }
                // The date label is set on every response, including unsuccessful ones, before the
                // body is checked.
                dateTextView.setText(DateUtil.getTimeString(date));
                dismissLoadingDialog();
                if (response.isSuccessful()) {
                    // A successful response with no body leaves the empty state from onCreateView
                    // in place.
                    if (response.body() != null) {
                        setDiary(response.body());
                        BaseActivity baseActivity = (BaseActivity) getActivity();
                        if (baseActivity != null) {
                            baseActivity.dismissLoadingDialog();
                        }
                    }
                } else {
                    // A non-2xx reply is routed through onFailure as an ApiException, so the
                    // server's error message reaches the dialog instead of the generic network
                    // text.
                    ApiException exception = new ApiException(ApiManager.getErrorMessage(response.errorBody()));
                    onFailure(call, exception);
                }
            }

            @Override
            public void onFailure(Call<DiaryResponse> call, Throwable t) {
                if (isAdded() == false) {
                    return;
                }
                dismissLoadingDialog();
                // A cancelled call ends without a dialog.
                if (call.isCanceled()) {
                    return;
                }
                dismissLoadingDialog();
                String message;
                // Only an ApiException's message is shown as it is; any other throwable is logged
                // and replaced with a fixed network-error message.
                if (t instanceof ApiException) {
                    message = t.getMessage();
                } else {
                    Log.e("DiaryContentsFragment", "GetDiary API error", t);
                    message = "네트워크 오류가 발생했습니다.";
                }
                showErrorDialog(message, false);
            }
        });
    }

    private void setDiary(DiaryResponse diaryResponse) {
        // %% is a literal percent sign, so an average of 75 is shown as "75%". %d only accepts
        // integer types, so getAveragePoint must return one.
        selfCareRatioText.setText(String.format(Locale.KOREAN, "%d%%", diaryResponse.points.getAveragePoint()));
        selfCareRatioText.setTextColor(diaryResponse.points.getPointColor());
        // When the response has no diary object, both texts are empty strings, which the isEmpty
        // check below treats as not yet written.
        String meDiaryContent = diaryResponse.diary == null ? "" : diaryResponse.diary.me;
        String babyDiaryContent = diaryResponse.diary == null ? "" : diaryResponse.diary.baby;

        // Both texts are kept because the edit screen receives both, even though only the selected
        // recipient's text is shown here.
        String content = who == Constants.TO_ME ? meDiaryContent : babyDiaryContent;

        // TextUtils.isEmpty is true for both null and "", so a diary that exists but has no text
        // for this recipient also shows the empty state.
        if (TextUtils.isEmpty(content)) {
            emptyView.setVisibility(View.VISIBLE);
            diaryContentText.setVisibility(View.GONE);
            diaryContentText.setText("");
            writeButton.setText("작성하기");
        } else {
            emptyView.setVisibility(View.GONE);
            diaryContentText.setVisibility(View.VISIBLE);
            diaryContentText.setText(content);
            writeButton.setText("수정하기");
        }

        // The edit date is the diary's writtenAt cut down to yyyy-MM-dd when a diary exists, and
        // the requested date otherwise. writtenAt must match yyyy-MM-dd HH:mm:ss, and its time
        // part is dropped.
        try {
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREAN);
            String dateStr = diaryResponse.diary == null
                    ? dateFormat.format(date)
                    : dateFormat.format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREAN).parse(diaryResponse.diary.writtenAt));
            // The listener is attached only after dateStr has been built. If parsing throws, the
            // catch below only logs, and the button keeps whatever listener it had before.
            writeButton.setOnClickListener(v -> {
                BaseActivity baseActivity = (BaseActivity) getActivity();
                if (baseActivity != null) {
                    Intent intent = new Intent(baseActivity, DiaryEditActivity.class);
                    intent.putExtra("key_who", who);
                    intent.putExtra("key_diary_date", dateStr);
                    intent.putExtra("key_content_me", meDiaryContent);
                    intent.putExtra("key_content_baby", babyDiaryContent);
                    // points is sent as an Intent extra, so its type has to be Serializable or
                    // Parcelable.
                    intent.putExtra("key_self_care_points", diaryResponse.points);
                    startActivity(intent);
                }
            });
        } catch (ParseException e) {
            Log.e("DiaryContentsFragment", "Diary parse error", e);
        }
    }
}
