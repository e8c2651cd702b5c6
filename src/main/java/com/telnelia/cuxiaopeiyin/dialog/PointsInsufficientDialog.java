/*
 * Shows a single "insufficient points" dialog fragment and sends the user on to a purchase screen.
 * The static entry points all funnel into showDialog. showDialog refuses to show when the activity
 * is gone, not resumed, or already has a dialog with the same tag, and stores the owner and guest
 * ids plus three mode flags as arguments. onCreateDialog picks the title, message and button text
 * from those flags and the current membership. The confirm handler re-checks the stored ids
 * against the current ones before opening CharacterPackageActivity or ChargeActivity.
 */
package com.telnelia.cuxiaopeiyin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import com.telnelia.cuxiaopeiyin.MyApplication;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.member.pay.PointsErrorCheck;
import com.telnelia.cuxiaopeiyin.coin.check.RelationChecker;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.ui.usercenter.CharacterPackageActivity;
import com.telnelia.cuxiaopeiyin.ui.usercenter.ChargeActivity;

public final class PointsInsufficientDialog extends DialogFragment {

    /**
     * Default mode: all three flags are false, so the generic points message is shown.
     */
    public static void showSimple(FragmentActivity activity) {
        showWithExtraction(activity, false);
    }

    private static void showWithExtraction(FragmentActivity activity, boolean isExtraction) {
        showWithFlags(activity, isExtraction, false);
    }

    private static void showWithFlags(FragmentActivity activity, boolean isExtraction, boolean isWriting) {
        showDialog(activity, isExtraction, isWriting, false);
    }

    /**
     * Character mode: the title and message switch to the character quota strings, and confirm
     * sends members to CharacterPackageActivity.
     */
    public static void showPointsDialog(FragmentActivity activity) {
        showDialog(activity, false, false, true);
    }

    private static void showDialog(FragmentActivity activity, boolean isExtraction, boolean isWriting, boolean isCharacter) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        // Requires at least RESUMED; in a lower state the call returns silently, so the prompt is
        // dropped rather than queued.
        if (!activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) return;
        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm.isStateSaved()) return;
        // The fixed tag keeps at most one instance; a second call while one is attached does
        // nothing.
        if (fm.findFragmentByTag("points_insufficient") != null) return;
        PointsInsufficientDialog dialog = new PointsInsufficientDialog();
        Bundle args = new Bundle();
        // The ids are captured at show time so the confirm handler can compare them with the
        // values current at click time.
        args.putString("owner", UserInfo.ownerId);
        args.putString("guest", UserInfo.getInstance().guestId);
        args.putBoolean("extraction", isExtraction);
        args.putBoolean("writing", isWriting);
        args.putBoolean("characters", isCharacter);
        dialog.setArguments(args);
        dialog.showNow(fm, "points_insufficient");
    }

    private void onConfirmClicked(boolean isCharacter, View view) {
        Bundle args = getArguments();
        // Missing arguments count as a failed check, so confirm then only runs 儵頣慞鈽鲤躢扇隢 and
        // returns.
        boolean isGuard = args != null && RelationChecker.checkRelation(args.getString("owner"), args.getString("guest"), UserInfo.ownerId, UserInfo.getInstance().guestId);
        // The activity is fetched before 儵頣慞鈽鲤躢扇隢, and that call runs on every confirm, ahead of
        // the relation and activity checks.
        Activity activity = getActivity();
        dismiss();
        if (!isGuard) return;
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        // Membership is read again instead of being reused from onCreateDialog, so the routing
        // follows the state at click time.
        boolean isMember = UserInfo.getInstance(MyApplication.getInstance()).isVip();
        PointsErrorCheck.boolToInt(isMember);
        if (isCharacter && isMember) {
            Intent intent = new Intent(activity, CharacterPackageActivity.class);
            activity.startActivity(intent);
        } else {
            // Passes 1 for members and 0 otherwise; non-members in character mode also end up
            // here.
            ChargeActivity.start2(activity, isMember ? 1 : 0);
        }
    }

    private void onCancelClicked(View view) {
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_points_insufficient);
        dialog.setCanceledOnTouchOutside(false);

        boolean isMember = UserInfo.getInstance(MyApplication.getInstance()).isVip();
        boolean isExtra = getArguments() != null && getArguments().getBoolean("extraction");
        boolean isWriting = getArguments() != null && getArguments().getBoolean("writing");
        boolean isCharacter = getArguments() != null && getArguments().getBoolean("characters");

        if (isCharacter) {
            TextView title = dialog.findViewById(R.id.points_failure_title);
            title.setText(R.string.character_quota_title);
        }

        TextView message = dialog.findViewById(R.id.points_failure_message);
        // Flag priority is character, then writing, then extraction, then the generic text. For
        // example, writing and extraction both true for a non-member gives
        // points_writing_nonmember.
        int msg = isCharacter ? (isMember ? R.string.character_quota_member : R.string.character_quota_nonmember)
                : isWriting ? (isMember ? R.string.points_writing_member : R.string.points_writing_nonmember)
                : isExtra ? (isMember ? R.string.points_extract_member : R.string.points_extract_nonmember)
                : (isMember ? R.string.points_failure_member : R.string.points_failure_nonmember);
        message.setText(msg);

        TextView confirm = dialog.findViewById(R.id.points_failure_confirm);
        // Non-members always see the join label; members see the character buy label only in
        // character mode.
        int btn = isMember ? (isCharacter ? R.string.character_quota_buy : R.string.points_failure_buy_oil)
                : R.string.points_failure_join;
        confirm.setText(btn);

        dialog.findViewById(R.id.points_failure_cancel).setOnClickListener(v -> onCancelClicked(v));
        // The confirm lambda gets the same character flag that chose the texts, so its routing
        // matches the mode on screen.
        final boolean clickIsCharacter = isCharacter;
        dialog.findViewById(R.id.points_failure_confirm).setOnClickListener(v -> onConfirmClicked(clickIsCharacter, v));

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog() == null ? null : getDialog().getWindow();
        if (window != null) {
            // Transparent so only the layout's own background shows around the content.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Width is the smaller of 84% of the screen and 360dp. For example, 1080px at density
            // 3 gives min(907, 1080) = 907px, while 2000px at density 2 gives min(1680, 720) =
            // 720px.
            int maxW = (int) (getResources().getDisplayMetrics().widthPixels * 0.84f);
            int maxDp = (int) (360 * getResources().getDisplayMetrics().density);
            window.setLayout(Math.min(maxW, maxDp), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onStop() {
        // 傖礚辠焴饥砎溫 runs before the superclass method, not after it.
        dismissAllowingStateLoss();
        super.onStop();
    }
}
