/*
 * A single-use gate for one salvage claim that must pass permit, actual, drops and issue in that
 * order, each at most once. Calling a step out of order or twice invalidates the claim for good.
 * issue only returns false and leaves state unchanged when the claim is not ready. After issue,
 * valid is false and committedCurrent is true until invalidate is called.
 */
package com.ixnovik.immersiveloot;

final class FieldSalvageClaim {
    private boolean invalid;
    private boolean permitted;
    private boolean actual;
    private boolean drops;
    private boolean issued;

    boolean valid() {
        return !invalid && !issued;
    }

    boolean committedCurrent() {
        return issued && !invalid;
    }

    void invalidate() {
        invalid = true;
    }

    boolean permit() {
        if (!valid() || permitted) {
            invalidate();
            return false;
        }
        return permitted = true;
    }

    boolean actual() {
        if (!valid() || !permitted || actual) {
            invalidate();
            return false;
        }
        return actual = true;
    }

    boolean drops() {
        if (!valid() || !actual || drops) {
            invalidate();
            return false;
        }
        return drops = true;
    }

    boolean issue() {
        if (!valid() || !drops) {
            return false;
        }
        return issued = true;
    }
}
