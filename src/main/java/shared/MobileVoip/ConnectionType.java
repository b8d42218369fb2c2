package shared.MobileVoip;

/**
 * The kind of internet link the device uses now. getValue is the number the engine is given for it.
 */
public enum ConnectionType
{
	/**
	 * The engine gets these explicit numbers, not the declaration order, so the numbers must stay
	 * as they are.
	 */
	connectionTypeUnknown(0),
	connectionTypeNoInternet(1),
	connectionTypeWiFi(2),
	connectionTypeCellular(3),
	connectionTypeEthernet(4);

	private final int value;

	ConnectionType(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}
}
