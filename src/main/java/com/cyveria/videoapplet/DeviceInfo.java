/*
 * Plain holder describing one device: identifier bytes, name, index, and flags for availability,
 * activity, video and default status, each set and read through its own accessor.
 */
package com.cyveria.videoapplet;

public class DeviceInfo
{
  /**
   * Every flag starts false, index 0, and name and identifier null until set; nothing checks that
   * the flags agree with each other.
   */
  private boolean available;
  private boolean active;
  /**
   * Stored and returned as the same array reference, so a caller that changes the array changes
   * this object's identifier too.
   */
  private byte data[];
  private String name;
  private int index;
  private boolean video;
  private boolean defaultDevice;

  public DeviceInfo()
  {
  }

  public byte[] getIdentifier()
  {
    return data;
  }

  public void setIdentifier(byte[] data)
  {
    this.data = data;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public int getIndex()
  {
    return index;
  }

  public void setIndex(int index)
  {
    this.index = index;
  }

  public boolean isActive()
  {
    return active;
  }

  public void setActive(boolean active)
  {
    this.active = active;
  }

  public boolean isAvailable()
  {
    return available;
  }

  public void setAvailable(boolean available)
  {
    this.available = available;
  }

  public boolean isVideo()
  {
    return video;
  }

  public void setVideo(boolean video)
  {
    this.video = video;
  }

  public boolean isDefault()
  {
    return defaultDevice;
  }

  public void setDefault(boolean defaultDevice)
  {
    this.defaultDevice = defaultDevice;
  }
}
