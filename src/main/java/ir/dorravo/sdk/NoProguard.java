package ir.dorravo.sdk;

// R8 keeps these classes whole (META-INF/proguard), since Unity calls them by name.
public interface NoProguard {
}
