// Stand-in for the call engine's Java binding (com.lanvilio.vcm.logic): base of the response models.
package com.lanvilio.vcm.logic.common;

public abstract class Model {
}
