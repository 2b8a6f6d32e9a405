package utilslib;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * The map fragment the layouts use; the place for fixes to the library's SupportMapFragment.
 */
public class FixedSupportMapFragment extends SupportMapFragment {
}
