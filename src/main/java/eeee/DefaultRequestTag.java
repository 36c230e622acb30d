/*
 * Concrete subclass of BaseRequest that adds no members of its own.
 */
package eeee;

import core.BaseRequest;

public class DefaultRequestTag extends BaseRequest
{
}
