package np.com.chalise.brightness_volume_manager;

/**
 * Master class for the app's resources. It keeps the references of associated resources defined in the xml files either locally or in dependencies. It is automatically created from compile resource and assets files.
 */
public final class R {
    private R() {}
}
