/**
 * Screen height left below GameCanvas.topOffset on the 320-pixel screen, fixed when the class is
 * first initialized.
 */
public final class ScreenLayout
{
	
	public static final int remainingHeight = 320 - GameCanvas.topOffset;

}
