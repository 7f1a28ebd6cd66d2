// Stand-in for the native call engine's audio frame callback (ylLogic binding); nothing calls its members.
package ylLogic;

public interface AudioFramingListner {
}
