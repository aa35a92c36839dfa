/*
 * Tracks the total item count, current page and page size for list requests, refreshed from the
 * x-api-total, x-api-page and x-api-size response headers.
 */
package cc.eltanix.core;

import cc.eltanix.services.ValidationUtils;

public class Pager {
    public int total = 0;
    public int page = 0;
    public int size = 20;

    /**
     * Sets total to 1, so hasMore stays true on page 0 until real counts arrive.
     */
    public void reset() {
        total = 1;
        page = 0;
        size = 20;
    }

    public void setSize(int size) {
        reset();
        this.size = size;
    }

    /**
     * Compares the page count with the current page: a total of 45 with size 20 gives ceil(2.25) =
     * 3, so pages 0 to 2 report more. Size 0 gives Infinity (more) for a positive total and NaN
     * (no more) for zero.
     */
    public boolean hasMore() {
        return Math.ceil((double) total / (double) size) > page;
    }

    public void nextPage() {
        page++;
    }

    /**
     * Each missing header sets its field to 0 instead of keeping the old value.
     */
    public void updateFrom(ApiResponse response) {
        if (response.getHeader("x-api-total") != null) {
            this.total = ValidationUtils.parseIntOrZero(response.getHeader("x-api-total"));
        } else {
            this.total = 0;
        }
        if (response.getHeader("x-api-page") != null) {
            this.page = ValidationUtils.parseIntOrZero(response.getHeader("x-api-page"));
        } else {
            this.page = 0;
        }
        if (response.getHeader("x-api-size") != null) {
            this.size = ValidationUtils.parseIntOrZero(response.getHeader("x-api-size"));
        } else {
            this.size = 0;
        }
    }
}
