/*
 * Describes the two modes of a content list, normal browsing and multi-select editing. Each
 * constant carries the menu icon and ListView choice mode for its mode and answers whether it is
 * normal mode and how item checkboxes are shown; next toggles between NORMAL and EDIT, so repeated
 * calls alternate.
 */
package jp.co.gartalin.fsdlna.ui.contents;

import android.view.View;
import android.widget.ListView;

import jp.co.gartalin.fsdlna.R;

enum ContentListState {
    NORMAL (R.drawable.ic_menu_edit, ListView.CHOICE_MODE_NONE) {
        @Override
        ContentListState next() {
            return EDIT;
        }

        @Override
        boolean isNormalMode() {
            return true;
        }

        @Override
        int getCheckBoxVisibility() {
            return View.GONE;
        }
    },

    EDIT (R.drawable.ic_menu_cancel, ListView.CHOICE_MODE_MULTIPLE) {
        @Override
        ContentListState next() {
            return NORMAL;
        }

        @Override
        boolean isNormalMode() {
            return false;
        }

        @Override
        int getCheckBoxVisibility() {
            return View.VISIBLE;
        }
    };

    /**
     * NORMAL holds the edit icon and EDIT the cancel icon, matching the mode that next switches
     * to.
     */
    private int drawableResource;
    private int choiceMode;

    private ContentListState(int drawableResource, int choiceMode) {
        this.drawableResource = drawableResource;
        this.choiceMode = choiceMode;
    }

    int getMenuIconResource() {
        return drawableResource;
    }

    int getChoiceMode() {
        return choiceMode;
    }

    abstract ContentListState next();
    abstract boolean isNormalMode();
    abstract int getCheckBoxVisibility();
}
