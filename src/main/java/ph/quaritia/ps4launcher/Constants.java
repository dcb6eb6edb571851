package ph.quaritia.ps4launcher;

public interface Constants
{
	// The camera size that the launcher screen draws in, scaled to the view's size.
	int CAMERA_WIDTH = 1280;
	int CAMERA_HEIGHT = 720;
}
