/*
 * Shows a form for writing a new board post or editing an existing one, then submits it to the
 * server. The board type and the add/edit mode come from Intent extras in onCreate; in EDIT mode
 * the form is prefilled from further extras. The save button checks that title and content are not
 * empty, then picks one of three calls: edit talk, write talk, or write question. On success the
 * screen finishes and an ArticleNeedUpdate event naming the board type is posted on the default
 * EventBus, so subscribers can refresh that board. The system back key is overridden, so the
 * navigation arrow with its confirmation dialog is the only way out.
 */
package kr.co.solvobex.spww.main.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import kr.co.solvobex.spww.R;
import kr.co.solvobex.spww.common.activity.BaseActivity;
import kr.co.solvobex.spww.common.api.ApiException;
import kr.co.solvobex.spww.common.api.ApiManager;
import kr.co.solvobex.spww.common.util.Events;
import kr.co.solvobex.spww.common.view.BellDialog;
import kr.co.solvobex.spww.main.util.BoardEditMode;
import kr.co.solvobex.spww.main.util.BoardType;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BoardEditActivity extends BaseActivity {

  /**
   * Read once in onCreate, then also read by onBackPressed and the back-arrow dialog to pick their
   * wording.
   */
  private BoardEditMode editMode;
  /**
   * Set only in EDIT mode and sent only by editTalk; it stays 0 otherwise, and getIntExtra also
   * yields 0 when the extra is missing.
   */
  private int articleId;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_board_edit);

    final EditText titleEditText = findViewById(R.id.title_text);
    final EditText contentEditText = findViewById(R.id.comment_text);

    final BoardType boardType =
        (BoardType) getIntent().getSerializableExtra("key_board_type");
    editMode = (BoardEditMode) getIntent().getSerializableExtra("board_edit_mode");

    // The navigation title is the board type's title plus a fixed suffix, and the suffix is the
    // same in both modes.
    final String actionStr = boardType.title + " 작성";
    final TextView navTitleView = findViewById(R.id.nav_title_text);
    navTitleView.setText(actionStr);

    if (editMode == BoardEditMode.EDIT) {
      articleId = getIntent().getIntExtra("article_id", 0);
      String oldTitle = getIntent().getStringExtra("article_title");
      String oldContent = getIntent().getStringExtra("article_content");
      titleEditText.setText(oldTitle);
      contentEditText.setText(oldContent);
    }

    findViewById(R.id.board_save_button).setOnClickListener(v -> {
      hideActiveKeyboard();

      String title = titleEditText.getText().toString();
      // TextUtils.isEmpty rejects only an empty string, so a title of spaces passes. The title is
      // checked before the content, so only the first empty field is reported.
      if (TextUtils.isEmpty(title)) {
        showErrorDialog("제목을 입력해주세요.", false);
        return;
      }

      String content = contentEditText.getText().toString();
      if (TextUtils.isEmpty(content)) {
        showErrorDialog("내용을 입력해주세요.", false);
        return;
      }

      // Only TALK honours EDIT mode; every other board type goes to writeQuestion whether the mode
      // is ADD or EDIT.
      if (boardType == BoardType.TALK) {
        if (editMode == BoardEditMode.EDIT) {
          ApiManager.getBoardService().editTalk(articleId, title, content)
              .enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                  if (response.isSuccessful()) {
                    // The activity finishes before the event is posted, so a subscriber that
                    // reloads the list does so after this screen is closing.
                    finish();
                    EventBus.getDefault().post(new Events.ArticleNeedUpdate(boardType));
                  } else {
                    // A non-2xx response is sent into onFailure as an ApiException carrying the
                    // server's error text. The call is not cancelled, so it reaches the dialog and
                    // shows that text rather than the generic network message.
                    onFailure(call, new ApiException(ApiManager.getErrorMessage(response.errorBody())));
                  }
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                  // A cancelled call ends silently, with no log and no dialog.
                  if (call.isCanceled()) {
                    return;
                  }
                  Log.e("BoardEditActivity", "EditTalk API error", t);
                  showErrorMessage(t);
                }
              });
        } else {
          ApiManager.getBoardService().writeTalk(title, content).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
              if (response.isSuccessful()) {
                finish();
                EventBus.getDefault().post(new Events.ArticleNeedUpdate(boardType));
              } else {
                onFailure(call, new ApiException(ApiManager.getErrorMessage(response.errorBody())));
              }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
              if (call.isCanceled()) {
                return;
              }
              Log.e("BoardEditActivity", "WriteTalk API error", t);
              showErrorMessage(t);
            }
          });
        }
      } else {
        ApiManager.getBoardService().writeQuestion(title, content).enqueue(new Callback<Void>() {
          @Override
          public void onResponse(Call<Void> call, Response<Void> response) {
            if (response.isSuccessful()) {
              finish();
              EventBus.getDefault().post(new Events.ArticleNeedUpdate(boardType));
            } else {
              onFailure(call, new ApiException(ApiManager.getErrorMessage(response.errorBody())));
            }
          }

          @Override
          public void onFailure(Call<Void> call, Throwable t) {
            if (call.isCanceled()) {
              return;
            }
            Log.e("BoardEditActivity", "WriteQuestion API error", t);
            showErrorMessage(t);
          }
        });
      }
    });

    // The message warns about losing new text in ADD mode or unsaved edits otherwise. Yes
    // dismisses the dialog and finishes; No only dismisses it.
    findViewById(R.id.nav_back_button).setOnClickListener(v -> {
      final String message =
          editMode == BoardEditMode.ADD ?
              "작성 중이던 내용이 사라집니다."
              : "수정한 내용이 반영되지 않습니다.";
      final BellDialog dialog = new BellDialog(this, BellDialog.DialogType.WARN,
          "정말로 닫으시겠습니까?", message,
          new BellDialog.DoubleButtonClickListener() {
            @Override
            public void onYesClick(BellDialog dialog) {
              dialog.dismiss();
              finish();
            }

            @Override
            public void onNoClick(BellDialog dialog) {
              dialog.dismiss();
            }
          }
      );
      dialog.show();
    });
  }

  @Override
  public void onBackPressed() {
    String actionStr = (editMode == BoardEditMode.ADD) ? "작성을"
        : "수정을";
    Toast.makeText(
        this,
        actionStr + " 종료하시려면, 좌측 상단의 화살표 버튼을 눌러주세요",
        Toast.LENGTH_SHORT
    ).show();
  }

  final void showErrorMessage(Throwable t) {
    // An ApiException's own message is shown as is; any other Throwable, such as an I/O failure,
    // is replaced by a fixed network-error text.
    final String message = (t instanceof ApiException) ?
        t.getMessage() : "네트워크 오류가 발생했습니다.";
    showErrorDialog(message, false);
  }
}
