/*
 * Collects a feedback message and an optional reply address in two text fields, and on the send
 * button hands both to PostService as a "POST_FEEDBACK" intent, then closes the host activity.
 * onCreateView binds the fields and the button listener, so sendFeedback relies on it having run
 * first; the listener calls sendFeedback only when the message is non-empty, while the address may
 * be left blank.
 */
package com.pelvarel.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.cu;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pelvarel.services.PostService;

public class FeedbackFragment extends Fragment {
  private static final String tag          = FeedbackFragment.class.getSimpleName();
  private EditText            emailField;
  private EditText            messageField;
  private Button              sendButton;

  public static FeedbackFragment newInstance(Bundle args) {
    FeedbackFragment myFragment = new FeedbackFragment();
    myFragment.setArguments(args);
    return myFragment;
  }

  /**
   * Both fields are read at call time, so whatever is on screen when the button is pressed is
   * sent; the success toast appears as soon as the service is started, not when the post
   * completes, and finish() ends the activity right after.
   */
  public void sendFeedback() {
    Intent i = new Intent(StitcherApp.getAppContext(), PostService.class);
    i.setAction("POST_FEEDBACK");
    i.putExtra("email_message", messageField.getText().toString());
    i.putExtra("email_address", emailField.getText().toString());

    StitcherApp.startServiceIntent(i);
    Toast.makeText(getActivity(), R.string.feedback_sent_success, Toast.LENGTH_LONG).show();
    getActivity().finish();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    final View rootView = inflater.inflate(R.layout.feedback_fragment, container, false);
    emailField = (EditText) rootView.findViewById(R.id.feedback_email);
    messageField = (EditText) rootView.findViewById(R.id.feedback_message);
    sendButton = (Button) rootView.findViewById(R.id.btn_send_feedback);
    sendButton.setOnClickListener(new Button.OnClickListener() {
      /*
       * (non-Javadoc)
       * 
       * @see android.view.View.OnClickListener#onClick(android.view.View)
       */
      @Override
      public void onClick(View v) {
        // TextUtils.isEmpty rejects only a zero-length message, so a message of spaces still
        // passes.
        if (TextUtils.isEmpty(messageField.getText())) {
          Toast.makeText(getActivity(), R.string.feedback_email_error, Toast.LENGTH_SHORT).show();
        } else {
          sendFeedback();
        }
      }
    });

    emailField.setText(cu.a().s());

    return rootView;
  }

  @Override
  public void onPause() {
    super.onPause();
    // The email field's window token stands for the whole window, so the keyboard is hidden
    // whichever field had focus.
    InputMethodManager imm = InputMethodManager.class.cast(getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE));
    imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
  }
}
