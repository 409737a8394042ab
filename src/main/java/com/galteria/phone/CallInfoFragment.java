/*
 * Shows a phone call screen with the caller's number, a state label, an answer or end button and
 * two side actions. Call data arrives through setPhoneCallStatus, which always stores the status
 * but applies it to the views only while the fragment is resumed; onResume applies whatever was
 * stored. Pressing the main button enqueues an answer or hang-up request chosen from the stored
 * status. The side click areas report to a listener held through a weak reference. Themed images
 * come from looks assets, and for screen transitions the root view simply stays in place
 * horizontally.
 */
package com.galteria.phone;

import android.animation.AnimatorSet;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galteria.custom.CustomTextView;
import com.galteria.data.object.phone.PhoneCallStatus;
import com.galteria.fragmentutils.ButtonState;
import com.galteria.fragmentutils.LooksFragment;
import com.galteria.fragmentutils.OnStateChangeListener;
import com.galteria.fragmentutils.ToggleableButton;
import com.galteria.fragmentutils.Transition;
import com.galteria.fragmentutils.Transitionable;
import com.galteria.fragmentutils.TranslateTransition;
import com.galteria.looks.LookAsset;
import com.galteria.looks.LooksContext;
import com.galteria.server.RequestManager;
import com.galteria.util.ALog;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallInfoFragment extends LooksFragment implements Transitionable {
    /**
     * Receives the side-area callbacks; set it with setListener.
     */
    public interface CallInfoFragmentListener {
        void onRightButtonClicked();
        void onLeftButtonClicked();
    }

    private static final String ANSWER_CALL_TEXT = "ANSWER";

    private CustomTextView mCallerName;
    private CustomTextView mCallDetail;

    private ToggleableButton mActionButton;

    private ImageView mLeftAction;
    private FrameLayout mLeftActionClickArea;

    private ImageView mRightAction;
    private FrameLayout mRightActionClickArea;

    private ImageView mCallRings;
    /**
     * Held weakly so the fragment does not keep its listener alive; once the listener is
     * collected, side-area callbacks are dropped.
     */
    private WeakReference<CallInfoFragmentListener> mListener;
    /**
     * The last non-null status given. It stays null until the first setPhoneCallStatus, and both
     * onResume and the main button read it.
     */
    private PhoneCallStatus mCurrentPhoneCallStatus;

    private View mRootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_call_info, container, false);
        mRootView.setTag("StreamView Root");
        mRightAction = (ImageView) mRootView.findViewById(R.id.action_right_icon);
        mRightActionClickArea = (FrameLayout) mRootView.findViewById(R.id.action_right_button);
        // Calls back only on an ACTION_CANCEL event, and returns true so every touch on the area
        // is consumed whether or not it triggers the callback.
        mRightActionClickArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (mListener != null && mListener.get() != null) {
                        mListener.get().onRightButtonClicked();
                    }
                }
                return true;
            }
        });
        mLeftAction = (ImageView) mRootView.findViewById(R.id.action_left_icon);
        mLeftActionClickArea = (FrameLayout) mRootView.findViewById(R.id.action_left_button);
        // Same handling as the right area, reporting onLeftButtonClicked.
        mLeftActionClickArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (mListener != null && mListener.get() != null) {
                        mListener.get().onLeftButtonClicked();
                    }
                }
                return true;
            }
        });
        mCallRings = (ImageView) mRootView.findViewById(R.id.call_rings);
        mCallerName = (CustomTextView) mRootView.findViewById(R.id.caller_name);
        mCallerName.setSpacing(5.f);
        mCallDetail = (CustomTextView) mRootView.findViewById(R.id.call_detail);
        mCallDetail.setSpacing(2.f);
        mActionButton = (ToggleableButton) mRootView.findViewById(R.id.action_button);
        mActionButton.setText(ANSWER_CALL_TEXT);
        mActionButton.setDoNotTimeoutVisualToggle(true);
        mActionButton.setOnStateChangedListener(new OnStateChangeListener() {
            @Override public void onStateChange(ButtonState buttonState) {
                // Before setPhoneCallStatus has given a status there is no call to act on.
                if (buttonState == ButtonState.PRESSED && mCurrentPhoneCallStatus != null) {
                    ALog.d("Taking phone call action.");
                    // State 4 is the state shown as INCOMING, so pressing answers. Any other state
                    // sends a hang-up request.
                    if (mCurrentPhoneCallStatus.getCallState() == 4) {
                        RequestManager.enqueueRequest(getActivity(),
                                PhoneCallStatus.getAnswerAction());
                    } else {
                        RequestManager.enqueueRequest(getActivity(),
                                PhoneCallStatus.getHangupAction());
                    }
                }
            }
        });

        // Extends the main button's reach: an ACTION_CANCEL on the bottom area is passed on as a
        // click on mActionButton, and every touch here is consumed.
        FrameLayout actionClickArea = (FrameLayout) mRootView.findViewById(R.id.bottom_click_area);
        actionClickArea.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    mActionButton.callOnClick();
                }
                return true;
            }
        });

        return mRootView;
    }

    /**
     * Views are not updated while the fragment is paused, so the stored status is re-applied on
     * each resume.
     */
    @Override public void onResume() {
        super.onResume();
        if (mCurrentPhoneCallStatus != null) {
            applyCallStatus(mCurrentPhoneCallStatus);
        }
    }

    public void setPhoneCallStatus(PhoneCallStatus phoneCallStatus) {
        if (phoneCallStatus != null) {
            // Apply right away only while resumed; otherwise onResume applies the stored status
            if (isResumed()) {
                applyCallStatus(phoneCallStatus);
            }
            // Stored even when applied at once, so a later onResume and the button both see the
            // newest status. A null argument is ignored and keeps the previous status.
            mCurrentPhoneCallStatus = phoneCallStatus;
        }
    }

    @Override
    public void onAssetUpdated(LooksContext context, LookAsset asset) {
        switch (asset.name) {
            case "call_bg.png":
                // Only the background is guarded; the three image views are used directly, so
                // those assets must arrive after onCreateView.
                if (getView() != null)
                    getView().setBackground(asset.asBitmapDrawable(getResources()));
                break;
            case "call_action_left.png":
                mLeftAction.setImageBitmap(asset.asBitmap());
                break;
            case "call_action_right.png":
                mRightAction.setImageBitmap(asset.asBitmap());
                break;
            case "call_rings.png":
                mCallRings.setImageBitmap(asset.asBitmap());
                break;
        }
    }

    @Override
    public String[] getAssetNames() {
        return new String[]{"call_bg.png","call_action_left.png","call_action_right.png","call_rings.png"};
    }

    @Override
    public Map<View, List<Transition>> getViewTransitions() {
        // A new map on each call, with the root view as its only entry.
        Map<View, List<Transition>> map = new HashMap<>();
        List<Transition> rootTransitions = Transition.createList(TranslateTransition.REMAIN_HORIZONTAL);
        map.put(mRootView, rootTransitions);
        return map;
    }

    @Override
    public AnimatorSet getViewPostTransitionAnimatorSet() {
        // Empty set: nothing is animated after a transition.
        return new AnimatorSet();
    }

    public void setListener(CallInfoFragmentListener listener) {
        mListener = new WeakReference<>(listener);
    }

    /**
     * The label is set for states 0, 2, 3 and 4 only, so any other state, such as 1, leaves the
     * previous label in place. The branch below then checks only for state 4. For example, state 3
     * gives "DIALING", hides and disables both side actions, and turns the button into END with
     * asset type 5.
     */
    private void applyCallStatus(PhoneCallStatus data) {
        switch (data.getCallState()) {
            case 0:
                mCallDetail.setText("IN CALL");
                break;
            case 2:
            case 3:
                mCallDetail.setText("DIALING");
                break;
            case 4:
                mCallDetail.setText("INCOMING");
                break;
        }

        if (data.getCallState() == 4) {

            // The left action is offered only when there is at least one action message. A null or
            // empty list hides and disables it; INVISIBLE keeps its layout space.
            if (data.getActionsMessages() != null && data.getActionsMessages().size() > 0) {
                mLeftAction.setVisibility(View.VISIBLE);
                mLeftActionClickArea.setEnabled(true);
            } else {
                mLeftAction.setVisibility(View.INVISIBLE);
                mLeftActionClickArea.setEnabled(false);
            }
            mRightAction.setVisibility(View.VISIBLE);
            mRightActionClickArea.setEnabled(true);

            mCallerName.setText(data.getPhoneNumber());
            mActionButton.setAssetType(4);
            mActionButton.setText(ANSWER_CALL_TEXT);
            // Resetting to UNPRESSED on every apply keeps a finished press from carrying over to
            // the next call state.
            mActionButton.setState(ButtonState.UNPRESSED);
        } else {
            mLeftAction.setVisibility(View.INVISIBLE);
            mLeftActionClickArea.setEnabled(false);
            mRightAction.setVisibility(View.INVISIBLE);
            mRightActionClickArea.setEnabled(false);
            mCallerName.setText(data.getPhoneNumber());
            mActionButton.setAssetType(5);
            mActionButton.setText("END");
            mActionButton.setState(ButtonState.UNPRESSED);
        }
    }
}// class CallInfoFragment
