/*
 * Carries, with no behavior of its own, the parent directory and last element of a resolved path,
 * each with handle and attributes.
 */
package lip6.pastis.fuse;

import lip6.pastis.Attributes;
import lip6.pastis.Handle;

/**
 * The objects that FuseInterface.resolvePath finds for a path.
 */
final class ResolveResult {
  // The directory that holds the last path element.
  Handle parentHandle;
  Attributes parentAttributes;
  // The last path element, its object and its attributes.
  String childName;
  Handle childHandle;
  Attributes childAttributes;
}
