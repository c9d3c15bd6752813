package com.beldano.android.chessboard.ui.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldano.android.chessboard.settings.BoardUtils;
import com.beldano.android.resources.R;
import com.beldano.android.ui.filechooser.AppDialog;

/**
 * Dialog fragment displaying a textual description of provided position evaluation
 */
public class EvaluationDialog extends AppDialog {
    /**
     * Create new instance of evaluation description dialog
     * @param score position evaluation in centipawns
     * @param signText text displayed in dialog title
     * @param scoreText text displayed in the sign field
     * @param descText textual description of the provided evaluation
     * @return new dialog instance
     */
    public static EvaluationDialog newInstance(int score, String signText,
                                               String scoreText, String descText) {
        // Keys must match those read back in onCreateView. signText is stored as the title and
        // scoreText as the sign, as the parameter docs describe.
        Bundle args = new Bundle();
        args.putInt("eval_value", score);
        args.putString("eval_title", signText);
        args.putString("eval_sign", scoreText);
        args.putString("eval_desc", descText);
        EvaluationDialog dialog = new EvaluationDialog();
        dialog.setArguments(args);
        return dialog;
    }

    // build a string of piece symbols matching the evaluation magnitude, or null for less than a pawn
    private String pieceSymbols(int score) {
        String res = "";
        String symbol = "§";
        // Whole pawns only: 350 gives 3 and -350 also gives 3, so the sign never shows here.
        // Scores of -99..99 give 0.
        int count = Math.abs(score) / 100;
        if (count == 0)
            return null;
        // More than 13 symbols are folded into one symbol per 9. For example, 2000 gives 20 and
        // then (20 + 4) / 9 = 2 "£".
        if (count > 13) {
            count = (count + 4) / 9;
            symbol = "£";
        }
        // A still-too-long row collapses to a single "¢". For example, 13000 gives 130, then 134 /
        // 9 = 14, which exceeds 13.
        if (count > 13) {
            count = 1;
            symbol = "¢";
        }
        for (int i=0; i<count; i++) {
            res += symbol;
        }
        return res;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyStyle = false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A missing title defaults to "", which hides the title view. A missing score reads as 0,
        // which hides the pieces row.
        int score = getArguments().getInt("eval_value", 0);
        String title = getArguments().getString("eval_title", "");
        String signText = getArguments().getString("eval_sign");
        String descText = getArguments().getString("eval_desc");

        View content = inflater.inflate(R.layout.dialog_evaluation, container, false);

        TextView tvTitle = (TextView) content.findViewById(R.id.dialog_evaluation_title);
        if (!title.isEmpty())
            tvTitle.setText(title);
        else
            tvTitle.setVisibility(View.GONE);

        ((TextView) content.findViewById(R.id.dialog_evaluation_sign)).setText(signText);
        ((TextView) content.findViewById(R.id.dialog_evaluation_value)).setText(BoardUtils.formatScore(score));
        ((TextView) content.findViewById(R.id.dialog_evaluation_description)).setText(descText);
        // Null means under one pawn, so the row is removed with GONE instead of left empty.
        String pieces = pieceSymbols(score);
        if (pieces != null)
            ((TextView) content.findViewById(R.id.dialog_evaluation_pieces)).setText(pieces);
        else
            content.findViewById(R.id.dialog_evaluation_pieces).setVisibility(View.GONE);

        // Tapping anywhere on the content closes the dialog.
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return content;
    }
}
