/*
 * A serializable, cloneable button with a text label and an optional nested toast configuration,
 * identified by a nullable Integer id. The copy constructor and clone() both go through setValues,
 * so the copying logic lives in one place. equals and hashCode look only at text and toast, so two
 * buttons that differ only in id are equal.
 */
package com.bellator.identity.common.data.stats;

import com.google.common.base.Objects;
import com.bellator.identity.common.data.Identifiable;

import java.io.Serializable;

public class DexToastButton implements Serializable, Cloneable, Identifiable<Integer> {

    private Integer id;

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }
    private String text;
    private DexToastConfiguration toast;

    public DexToastButton() {
    }

    public DexToastButton(DexToastButton toastButton) {
        // Copies id and text by reference and gives the copy the result of calling clone() on the
        // toast, not the same toast reference.
        this.setValues(toastButton);
    }

    @Override
    public DexToastButton clone() {
        DexToastButton clonedButton = new DexToastButton();
        clonedButton.setValues(this);
        return clonedButton;
    }

    private void setValues(DexToastButton toastButton) {
        this.setId(toastButton.getId());
        this.setText(toastButton.getText());

        // A null toast is skipped, so the copy keeps its own toast, which is null for a freshly
        // built button.
        if (toastButton.getToast() != null) {
            this.setToast(toastButton.getToast().clone());
        }
    }

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public DexToastConfiguration getToast() {
        return this.toast;
    }

    public void setToast(DexToastConfiguration toast) {
        this.toast = toast;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj != null && this.getClass() == obj.getClass()) {
            final DexToastButton other = (DexToastButton) obj;

            return Objects.equal(this.text, other.text)
                    && Objects.equal(this.toast, other.toast);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.text, this.toast);
    }

    @Override
    public String toString() {
        return "DexToastButton [text=" + text + ", toast=" + toast + ", id=" + id + "]";
    }

}
