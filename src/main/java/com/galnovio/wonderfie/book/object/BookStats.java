/*
 * Plain holder for a rating, a label, a progress value and a last-read time, with no parceling or
 * validation. Setters accept any value, and a new instance has zeros and a null label.
 */
package com.galnovio.wonderfie.book.object;

public class BookStats {
    private int rating;
    private String label;
    private int progress;
    private long lastReadAt;

    public BookStats() {
    }

    public int getRating() {
        return rating;
    }

    public String getLabel() {
        return label;
    }

    public int getProgress() {
        return progress;
    }

    public long getLastReadAt() {
        return lastReadAt;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setLastReadAt(long lastReadAt) {
        this.lastReadAt = lastReadAt;
    }
}
