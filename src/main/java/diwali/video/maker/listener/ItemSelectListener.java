package diwali.video.maker.listener;

/**
 * Selection callback with four values, e.g. the crop ratio list (CropAdapter) reports
 * (null, position, "", activity).
 */
public interface ItemSelectListener<A, B, C, D> {
    void onItemSelected(A a, B b, C c, D d);
}
